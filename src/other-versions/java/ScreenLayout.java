/**
 * Lays out icons in the bottom-right corner of a 400 by 240 area, measuring back from the right
 * edge 400 and the bottom edge 240. Sizes come from TextMetrics.metrics[115] and are read once,
 * when the interface is initialized, so that entry must be ready first.
 */
interface ScreenLayout
{
	static final int	smallIconWidth = TextMetrics.metrics[115].getWidth(9);
	static final int	smallIconHeight = TextMetrics.metrics[115].getHeight(9);
	static final int	smallIconX = 400 - smallIconWidth - 5 - 30;
	static final int	smallIconY = 240 - smallIconHeight - 5;

	static final int	mediumIconWidth = TextMetrics.metrics[115].getWidth(16);
	static final int	mediumIconHeight = TextMetrics.metrics[115].getHeight(16);
	static final int	mediumIconX = 400 - mediumIconWidth - 5 - 20;
	/**
	 * Stacks the medium icon above the small one: with a small height of 20 and a medium height of
	 * 30, y is 240 - 20 - 30 - 10 = 180.
	 */
	static final int	mediumIconY = 240 - smallIconHeight - mediumIconHeight - 10;

	static final int	largeIconWidth = TextMetrics.metrics[115].getWidth(14) + 10;
	static final int	largeIconHeight = TextMetrics.metrics[115].getHeight(14) + 10;
	static final int	largeIconY = 240 - largeIconHeight - 10;

	static final int	closeIconWidth = TextMetrics.metrics[115].getWidth(12);
	static final int	closeIconHeight = TextMetrics.metrics[115].getHeight(12);
	static final int	closeIconX = 400 - closeIconWidth - 5 - 10;
	/**
	 * Stacks the close icon above both the small and medium icons, with 35 pixels of spacing in
	 * all.
	 */
	static final int	closeIconY = 240 - smallIconHeight - mediumIconHeight - closeIconHeight - 35;
}
