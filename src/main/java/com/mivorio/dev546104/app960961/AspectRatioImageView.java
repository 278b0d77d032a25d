package com.mivorio.dev546104.app960961;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} that knows what its aspect ratio is and can maintain its
 * aspect ratio during resizing/scaling.<br>
 * <br>
 * If both {@code useWidthRatio} and {@code useHeightRatio} are {@code true},
 * this view will constrain its size to maintain its image's intrinsic aspect
 * ratio within the available space.<br>
 * <br>
 * If only one of {@code useWidthRatio} and {@code useHeightRatio} is
 * {@code true}, the other dimension is computed from the image's aspect
 * ratio.<br>
 * <br>
 * If both {@code useWidthRatio} and {@code useHeightRatio} are {@code false},
 * the default {@link ImageView} measuring is used.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Whether this view should use its image's aspect ratio when computing its
	 * width.
	 */
	private final boolean useWidthRatio;

	/**
	 * Whether this view should use its image's aspect ratio when computing its
	 * height.
	 */
	private final boolean useHeightRatio;

	/**
	 * Id of an ancestor view whose width and/or height are used to compute
	 * this view's maximum dimensions (as a fraction of the ancestor's
	 * dimensions), or -1 if there is none.
	 */
	private final int ratioParentId;

	/**
	 * The fraction of the ratio parent's width that this view's layout width
	 * should be.
	 */
	private final double widthRatio;

	/**
	 * The fraction of the ratio parent's height that this view's layout height
	 * should be.
	 */
	private final double heightRatio;

	/**
	 * Inflation from XML uses this constructor; it delegates with no default style attribute.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute indices: 0 aspect ratio flags, 1 height ratio,
		// 2 ratio parent, 3 width ratio.
		useWidthRatio = (typedArray.getInt(0, 0) & 0x0001) == 0x0001;
		// Bit 0x0001 of the flags attribute enables the width ratio and bit 0x0002 the height
		// ratio, so a value of 3 enables both.
		useHeightRatio = (typedArray.getInt(0, 0) & 0x0002) == 0x0002;
		// -1 is the "no ratio parent" marker that onMeasure checks for.
		ratioParentId = typedArray.getResourceId(2, -1);
		widthRatio = typedArray.getFloat(3, 1.0f);
		heightRatio = typedArray.getFloat(1, 1.0f);
		// The typed array is recycled only after all five attribute reads.
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();

		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// These are content sizes with padding excluded; padding is added back when the final
		// specs are built.
		double measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
				- paddingWidth;
		double measuredHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingHeight;

		// If we have to worry about a ratio parent...
		if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Find the ratio parent view.
			View ratioParentView = getParent() instanceof View ? (View) getParent()
					: null;
			// Walks up the ancestors and stops at the first one whose id matches. If none matches,
			// no cap is applied.
			while (ratioParentView != null) {
				if (ratioParentView.getId() == ratioParentId) {
					// Got the ratio parent view.
					ViewGroup.LayoutParams ratioParentLayout = ratioParentView
							.getLayoutParams();
					if (ratioParentLayout != null) {
						// We know the ratio parent view and know how it's been
						// laid out. We try to be *at most* the fraction of the
						// ratio parent's dimensions specified by
						// widthRatio/heightRatio.
						//
						// If the ratio parent's LayoutParams give no fixed
						// size, its measured size is used instead.
						double ratioParentWidth = ratioParentLayout.width > 0 ? ratioParentLayout.width
								: ratioParentView.getMeasuredWidth();
						// For example, a parent 1000 wide, a widthRatio of 0.5 and padding of 20
						// give a maxWidth of 480.
						double maxWidth = ratioParentWidth * widthRatio
								- paddingWidth;
						double maxHeight = ratioParentLayout.height > 0 ? ratioParentLayout.height
								* heightRatio - paddingHeight
								: ratioParentView.getMeasuredHeight()
										* heightRatio - paddingHeight;

						// The cap can only shrink the size, never grow it. A non-positive maximum,
						// such as from a parent that has not been measured yet, is ignored.
						if (maxWidth > 0.0 && measuredWidth > maxWidth) {
							measuredWidth = maxWidth;
						}
						if (maxHeight > 0.0 && measuredHeight > maxHeight) {
							measuredHeight = maxHeight;
						}
					}
					// The search stops at the matching ancestor even when it has no LayoutParams.
					break;
				}

				ratioParentView = ratioParentView.getParent() instanceof View ? (View) ratioParentView
						.getParent() : null;
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				double dWidth = d.getIntrinsicWidth();
				double dHeight = d.getIntrinsicHeight();
				if (dWidth > 0.0 && dHeight > 0.0) {
					// The drawable has a known size so adjust the measured
					// dimensions to maintain the aspect ratio
					double widthFactor = Math.abs(measuredWidth / dWidth);
					double heightFactor = Math.abs(measuredHeight / dHeight);
					// The smaller factor keeps the whole image inside both limits. For example,
					// 400x300 of content with a 200x100 drawable gives factors 2 and 3, so the
					// view is 400x200 plus padding.
					double factor = Math.min(widthFactor, heightFactor);

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int w = (int) (dWidth * factor + 0.5) + paddingWidth;
					int wSpec = MeasureSpec.makeMeasureSpec(w,
							MeasureSpec.EXACTLY);

					int h = (int) (dHeight * factor + 0.5) + paddingHeight;
					int hSpec = MeasureSpec.makeMeasureSpec(h,
							MeasureSpec.EXACTLY);

					// EXACTLY forces ImageView to take the computed size whatever the incoming
					// modes were.
					super.onMeasure(wSpec, hSpec);
				} else {
					// Don't know anything about the size of the drawable, so
					// just do the default.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				double dWidth = d.getIntrinsicWidth();
				if (dWidth > 0.0) {
					double dHeight = d.getIntrinsicHeight();
					// For example, a content width of 300 with a 200x100 drawable gives a height
					// of 150 plus padding. The width spec is passed through unchanged.
					int h = (int) (dHeight * measuredWidth / dWidth + 0.5)
							+ paddingHeight;
					int hSpec = MeasureSpec
							.makeMeasureSpec(h, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, hSpec);
				} else {
					// Don't know anything about the width of the drawable, so
					// just do the default.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				double dHeight = d.getIntrinsicHeight();
				if (dHeight > 0.0) {
					double dWidth = d.getIntrinsicWidth();
					// This mirrors the width-ratio case. The height spec is kept and only the
					// width is derived from the drawable's proportions.
					int w = (int) (dWidth * measuredHeight / dHeight + 0.5)
							+ paddingWidth;
					int wSpec = MeasureSpec
							.makeMeasureSpec(w, MeasureSpec.EXACTLY);
					super.onMeasure(wSpec, heightMeasureSpec);
				} else {
					// Don't know anything about the height of the drawable, so
					// just do the default.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Neither aspect ratio preserved so just do the default.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// No drawable, so just do the default.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
