/*
 * Holds the process-wide graphics theme and creates a BaseGraphicsTheme on first read when none is
 * set; after a null is set, the next read creates a fresh fallback.
 */
package dgs.kiosks.sdk.ui.components;

public class GraphicsTheme {

	private static GraphicsThemeIntf graphicsThemeIntf;

	public static GraphicsThemeIntf getGraphicsThemeIntf() {
		if (graphicsThemeIntf == null) {
			graphicsThemeIntf = new BaseGraphicsTheme();
		}
		return graphicsThemeIntf;
	}

	public static void setGraphicsThemeIntf(GraphicsThemeIntf graphicsThemeIntf) {
		GraphicsTheme.graphicsThemeIntf = graphicsThemeIntf;
	}

}
