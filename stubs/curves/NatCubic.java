/*
 * Stand-in for curves.NatCubic, an outside class that no package registry serves. Written from its
 * callers in gui.LedriseApplication: it keeps the points added, paints them and the natural cubic
 * spline through them, and hands that curve on as a polygon.
 */
package curves;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

public class NatCubic {
	private final Color color;
	private final int pointSize;
	// the points in the order added, with ascending x
	private final Polygon points = new Polygon();

	public NatCubic(Color color, int pointSize) {
		this.color = color;
		this.pointSize = pointSize;
	}

	public void addPoint(int x, int y) {
		// the curve is a function of x, so a point that is not right of the last one is left out
		if (points.npoints > 0 && x <= points.xpoints[points.npoints - 1])
			return;
		points.addPoint(x, y);
	}

	public void paint(Graphics g) {
		g.setColor(color);
		for (int i = 0; i < points.npoints; i++)
			g.fillRect(points.xpoints[i] - pointSize, points.ypoints[i] - pointSize, 2 * pointSize + 1, 2 * pointSize + 1);
		Polygon curve = getPolygon();
		if (curve != null)
			g.drawPolyline(curve.xpoints, curve.ypoints, curve.npoints);
	}

	/**
	 * The natural cubic spline through the points (second derivative 0 at both ends), one vertex
	 * per pixel column from the first point to the last; null for fewer than two points.
	 */
	public Polygon getPolygon() {
		int n = points.npoints;
		if (n < 2)
			return null;
		int[] x = points.xpoints;
		int[] y = points.ypoints;
		// second derivatives m at the points, from h0*m[i-1] + 2*(h0+h1)*m[i] + h1*m[i+1] = 6*(slope
		// change at i), eliminated forwards and solved backwards with m[0] = m[n-1] = 0
		double[] m = new double[n];
		double[] c = new double[n];
		double[] d = new double[n];
		for (int i = 1; i < n - 1; i++) {
			double h0 = x[i] - x[i - 1];
			double h1 = x[i + 1] - x[i];
			double rhs = 6 * ((y[i + 1] - y[i]) / h1 - (y[i] - y[i - 1]) / h0);
			double diag = 2 * (h0 + h1) - h0 * c[i - 1];
			c[i] = h1 / diag;
			d[i] = (rhs - h0 * d[i - 1]) / diag;
		}
		for (int i = n - 2; i > 0; i--)
			m[i] = d[i] - c[i] * m[i + 1];

		Polygon curve = new Polygon();
		int seg = 0;
		for (int px = x[0]; px <= x[n - 1]; px++) {
			while (px > x[seg + 1])
				seg++;
			double h = x[seg + 1] - x[seg];
			double a = (x[seg + 1] - px) / h;
			double b = (px - x[seg]) / h;
			double py = a * y[seg] + b * y[seg + 1] + ((a * a * a - a) * m[seg] + (b * b * b - b) * m[seg + 1]) * h * h / 6;
			curve.addPoint(px, (int) Math.round(py));
		}
		return curve;
	}
}
