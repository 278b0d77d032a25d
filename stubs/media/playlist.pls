[playlist]
File1=http://localhost:8930/files/tone.wav
Title1=Tone
Length1=1
File2=http://localhost:8930/stream
Title2=Live stream
Length2=-1
NumberOfEntries=2
Version=2
