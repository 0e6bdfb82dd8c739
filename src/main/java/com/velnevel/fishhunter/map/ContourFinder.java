/*
 * Turns scattered depth samples into a gridded depth raster. Each sample, as (longitude, latitude,
 * depth), is first filed by addPoint into rows of BathymetricMapData keyed by its first coordinate
 * in steps of SCALE and kept sorted by its second, while a bounding box snapped to that step grows
 * to cover it. updateRaster then takes grid nodes near the sample, gathers up to four stored
 * samples around each, reduces them to a triangle or an edge, interpolates a depth and writes it
 * into the raster, then refills each fully covered cell from its four corner depths with
 * interpolateSquare. Row and raster indices are measured from the lower bounds of the boxes, so
 * rows and columns are prepended whenever a lower bound moves down.
 */
package com.velnevel.fishhunter.map;

import android.util.Log;

import com.velnevel.fishhunter.data.BathymetricMapData;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.List;

class ContourFinder {
	/**
	 * Row width and box step in coordinate units: a coordinate c falls in row floor((c - box
	 * minimum) / SCALE), so with a minimum of 12.3456 the value 12.34597 lands in row 3.
	 */
	private static final float SCALE = 0.0001F;

	/**
	 * Used in findInfluentialPoints as the number of neighbouring rows visited on each side of the
	 * sample's own row; a side is exhausted once its counter passes 5.
	 */
	private static final int INF_DIST = 5; // Maximum distance to look for
											// vertices defining triangular
	// facets
	private static final int INF_DIST2 = 25; // Relative search radius for
												// finding vertices

	private final String TAG = getClass().getSimpleName();
	/**
	 * Reach of updateRaster around a sample, two control cells: the second pass refills cells
	 * whose corners come from positions up to 0.0002 either side.
	 */
	private static final float RASTER_INF = 0.0002F;

	/**
	 * Holds the sorted sample rows, the raster grid and the bounding boxes; every method below
	 * reads or extends this one object in place, and getBathymetricMapData hands out the same
	 * object.
	 */
	private BathymetricMapData data;

	/**
	 * Raster entries per SCALE step along each axis: one 0.0001 control cell covers 10 x 10 raster
	 * entries, so control corners sit at indices that are multiples of 10.
	 */
	private static final int RASTER_IMAGE_SCALE = 10;

	/**
	 * Size of one control cell in coordinate units; same value as SCALE but used against the
	 * raster box instead of the sample rows.
	 */
	private static final float RASTER_SCALE = 0.0001F;

	ContourFinder() {

		// The data object is created once here and is not replaced anywhere else in this class.
		initData();
	}

	private void initData() {
		this.data = new BathymetricMapData();

	}

	BathymetricMapData getBathymetricMapData() {
		synchronized (this) {
			return data;
		}

	}

	public void clearMemory() {
		data.releaseMemory();
	}

	/**
	 * Calculates the vector from a to b and stores it in the first 3 components
	 * of vector result. All vectors are assumed to be 3D.
	 */
	private double[] getVector(double[] a, double[] b) {
		double[] result = new double[3];
		int i, dim = 3;
		for (i = 0; i < dim; i++) {
			result[i] = b[i] - a[i];
		}
		return result;
	}

	/**
	 * Calculates the vector from a to b and stores it in the first 2 components
	 * of vector result. All vectors are assumed to be 3D.
	 */
	private double[] getVectorxy(double[] a, double[] b) {
		// The third component stays 0, so these vectors lie in the horizontal plane;
		// findInfluentialPoints and refinePoints rely on this to get a planar perpendicular.
		double[] result = new double[3];
		int i, dim = 2;
		for (i = 0; i < dim; i++) {
			result[i] = b[i] - a[i];
		}
		return result;
	}

	/**
	 * 
	 * Returns a scaled version of vector a
	 */
	private double[] scale(double[] a, double s) {
		double[] result = new double[3];
		int i, dim = 3;
		for (i = 0; i < dim; i++) {
			result[i] = a[i] * s;
		}
		return result;
	}

	/**
	 * 
	 * returns cross product of vectors a and b, i.e. a x b
	 */
	private double[] crossProduct(double[] a, double[] b) {
		double[] result = { 0, 0, 0 };
		double[][] c = { a, b };
		int i, dim = 3;
		for (i = 0; i < dim; i++) {
			// compute the subdeterminants
			double aj = 1;
			double ak = 1;
			for (int t = 1; t < dim; t++) {
				// With dim 3 the modulus keeps base 3, so i + t and i - t wrap into 0..2; for i =
				// 0 this gives aj = a[1]*b[2] and ak = a[2]*b[1], the first component of a x b.
				aj *= c[t - 1][(int) this.modulus(i + t, dim)];
				ak *= c[t - 1][(int) this.modulus(i - t, dim)];
			}

			result[i] = aj - ak;
		}
		return result;
	}

	/**
	 * Returns the square of the Euclidean Distance in the plane between any two
	 * points in 3D-space
	 */
	private double getDistxy(double[] a, double[] b) {
		double distStd = 0;
		for (int i = 0; i < 2; i++)
			distStd += (a[i] - b[i]) * (a[i] - b[i]);
		return distStd;
	}

	/**
	 * 
	 * Returns the dot product of the first two components of two vectors
	 */
	private double dotxy(double[] a, double[] b) {
		double sum = 0;

		sum += a[0] * b[0];
		sum += a[1] * b[1];
		return sum;
	}

	/**
	 * Returns the dot product of vectors a and b
	 */
	private double dotProduct(double[] a, double[] b) {
		double sum = 0;

		sum += a[0] * b[0];
		sum += a[1] * b[1];
		sum += a[2] * b[2];

		return sum;
	}

	/**
	 * Calculates the magnitude of vector v
	 */
	private double magnitude(double[] v) {
		return Math.sqrt(dotProduct(v, v));
	}

	private double magxy(double[] v) {

		return Math.sqrt(dotxy(v, v));
	}

	/**
	 * Normalises the vector v
	 */
	private double[] normalize(double[] v) {
		double mag = magnitude(v);

		double[] result = { v[0] / mag, v[1] / mag, v[2] / mag };
		return result;
	}

	/**
	 * Normalises the vector v by its length in the plane
	 */
	private double[] normalizexy(double[] v) {
		// Warning(xy):
		// dimension problem
		double mag = magxy(v);

		// All three components are divided by the planar length, so the third becomes the depth
		// change per unit of horizontal distance, which interpolateDepth multiplies by a planar
		// projection length. If both points share x and y, mag is 0 and the components become
		// infinite or NaN.
		double[] result = { v[0] / mag, v[1] / mag, v[2] / mag };
		return result;
	}

	/**
	 * 
	 * Constructs a contourPoint from the point p and the intensity values i1-i4
	 */
	private double[] contourPoint(double x, double y, float i1, float i2,
			float i3, float i4) {
		return new double[] { x, y, i1, i2, i3, i4 };

	}

	/**
	 * Fills a width x height block from four corner values given in cyclic order, as updateRaster
	 * passes them: [0] at row 0 col 0, [1] at row 0 col width, [2] at row height col width, [3] at
	 * row height col 0. With no zero corner each column is interpolated bilinearly; with one zero
	 * corner only the triangle away from it is filled and the rest stays 0; with two or more it
	 * returns zeros except [0][0] = surrounding[0]. The caller writes only positive values, so
	 * unfilled entries keep their old depths.
	 */
	private double[][] interpolateSquare(double[] surrounding, int width,
			int height) {
		double[][] result = new double[width][height];

		// pos is the 1-based position of the single zero corner, 0 if none
		int pos = 0;
		for (int i = 0; i < surrounding.length; i++) {
			if (surrounding[i] == 0)
				if (pos > 0) {
					result[0][0] = surrounding[0];
					return result; // if two or more zeros
				} else
					pos = i + 1;
		}

		if (pos == 0) {
			double start = surrounding[0];
			// Column i starts on the edge from [0] to [1] and ends on the edge from [3] to [2];
			// corners 2, 4, 6, 4 give column 0 the values 2, 2.2, ..., 3.8. Row and column index
			// height/width are not written: they belong to the neighbouring cell's block.
			double lstep = (surrounding[1] - surrounding[0]) / width;
			double end = surrounding[3];
			double rstep = (surrounding[2] - surrounding[3]) / width;

			for (int i = 0; i < width; i++) {
				double vstep = (end - start) / height;
				double vcur = start;
				for (int j = 0; j < height; j++) {
					result[j][i] = vcur;
					vcur += vstep;
				}
				start += lstep;
				end += rstep;
			}

		} else if (pos == 1) {
			// Zero at [0]: column i fills rows height - i to the end, starting on the diagonal
			// from [3] to [1] and ending on the [3]-[2] edge; at i = 0, j equals height, nothing
			// is written, and the guard avoids dividing by zero.
			double start = surrounding[3];
			double lstep = (surrounding[1] - surrounding[3]) / width;
			double end = surrounding[3];
			double rstep = (surrounding[2] - surrounding[3]) / width;
			double xstep = ((float) height) / width;

			for (int i = 0; i < width; i++) {
				int j = (int) Math.floor(height - i * xstep);
				double vstep = 0;
				if (j != height) {
					vstep = (end - start) / (height - j);
				}
				double vcur = start;
				for (; j < height; j++) {
					result[j][i] = vcur;
					vcur += vstep;
				}

				start += lstep;
				end += rstep;
			}

		} else if (pos == 2) {

			// Zero at [1]: column i fills rows i to the end, from the diagonal joining [0] and [2]
			// toward the [3]-[2] edge.
			double start = surrounding[0];
			double lstep = (surrounding[2] - surrounding[0]) / width;
			double end = surrounding[3];
			double rstep = (surrounding[2] - surrounding[3]) / width;
			double xstep = ((float) height) / width;

			for (int i = 0; i < width; i++) {
				int j = (int) Math.floor(i * xstep);
				double vstep = 0;
				if (j != height) {
					vstep = (end - start) / (height - j);
				}
				double vcur = start;
				for (; j < height; j++) {
					result[j][i] = vcur;
					vcur += vstep;
				}

				start += lstep;
				end += rstep;
			}
		} else if (pos == 3) {

			// Zero at [2]: column i fills rows 0 to height - i - 1, from the [0]-[1] edge toward
			// the diagonal joining [3] and [1].
			double start = surrounding[0];
			double lstep = (surrounding[1] - surrounding[0]) / width;
			double end = surrounding[3];
			double rstep = (surrounding[1] - surrounding[3]) / width;
			double xstep = ((float) height) / width;

			for (int i = 0; i < width; i++) {
				int j = (int) Math.floor(height - i * xstep);
				double vstep = 0;
				if (j != 0) {
					vstep = (end - start) / j;
				}
				double vcur = start;
				for (int k = 0; k < j; k++) {
					result[k][i] = vcur;
					vcur += vstep;
				}

				start += lstep;
				end += rstep;
			}
		} else {
			// Zero at [3]: column i fills rows 0 to i - 1, from the [0]-[1] edge toward the
			// diagonal joining [0] and [2]; column 0 is left unfilled.
			double start = surrounding[0];
			double lstep = (surrounding[1] - surrounding[0]) / width;
			double end = surrounding[0];
			double rstep = (surrounding[2] - surrounding[0]) / width;
			double xstep = ((float) height) / width;

			for (int i = 0; i < width; i++) {
				int j = (int) Math.floor(i * xstep);
				double vstep = 0;
				if (j != 0) {
					vstep = (end - start) / j;
				}
				double vcur = start;
				for (int k = 0; k < j; k++) {
					result[k][i] = vcur;
					vcur += vstep;
				}

				start += lstep;
				end += rstep;
			}
		}

		return result;
	}

	/**
	 * get Latitude index on map data
	 * */
	private int getLatIndex(double[] p, int option) {
		// The quotient goes through roundingDouble with 4 places before flooring, because both the
		// coordinate difference and the float SCALE are inexact and an exact multiple could
		// otherwise fall just below a whole number. A bound of 12.3456 and p[0] of 12.3459 give
		// row 3; points below the bound give negative rows, which addPoint turns into prepended
		// rows.
		return (int) Math
				.floor(NewCommonFunctions
						.roundingDouble(
								(p[0] - this.data.getBoundingBoxFromOptions(option)[0])
										/ SCALE, 4));
	}

	private int[] getRasterControlIndex(double[] p) {
		// Same flooring as getLatIndex but against the raster box and multiplied by
		// RASTER_IMAGE_SCALE, giving the raster column (from p[0]) and row (from p[1]) of the
		// control corner of p's cell: 0.00037 past the lower bound maps to 30. While the raster
		// box is still NaN it returns {0, 0}.
		int error[] = new int[2];
		if (!Double.isNaN(this.data.boundingBoxOfRaster[0])) {
			error[0] = (int) (Math
					.floor(NewCommonFunctions
							.roundingDouble(
									(p[0] - this.data.boundingBoxOfRaster[0])
											/ RASTER_SCALE, 4)) * RASTER_IMAGE_SCALE);

			error[1] = (int) (Math
					.floor(NewCommonFunctions
							.roundingDouble(
									(p[1] - this.data.boundingBoxOfRaster[1])
											/ RASTER_SCALE, 4)) * RASTER_IMAGE_SCALE);
		}
		return error;
	}

	private int[] getRasterIndex(double[] p) {

		int error[] = new int[2];
		if (!Double.isNaN(this.data.boundingBoxOfRaster[0])) {
			error[0] = (int) Math
					.floor((p[0] - this.data.boundingBoxOfRaster[0])
							/ RASTER_SCALE * RASTER_IMAGE_SCALE);
			error[1] = (int) Math
					.floor((p[1] - this.data.boundingBoxOfRaster[1])
							/ RASTER_SCALE * RASTER_IMAGE_SCALE);
			return error;
		}
		return error;
	}

	private double[] ind2coord(int i, int j) {
		if (!Double.isNaN(this.data.boundingBoxOfRaster[0])) {
			return new double[] {
					this.data.boundingBoxOfRaster[0] + (i - 1)
							/ RASTER_IMAGE_SCALE * RASTER_SCALE,
					this.data.boundingBoxOfRaster[1] + (j - 1)
							/ RASTER_IMAGE_SCALE * RASTER_SCALE, 0 };
		}
		return null;
	}

	/**
	 * Returns the insertion index of point p within the given row, found by a
	 * binary search on its second coordinate.
	 */
	private int findData(double[] p, int index, int option) {
		// Binary search for the first entry whose second coordinate is not below p[1], the
		// position that keeps the row ascending; equal values go before existing ones. Row values
		// 1, 3, 5 with p[1] = 4 give 2, with 6 give 3 (the row size); an empty row or an index
		// past the last row gives 0.
		int hi, lo, mi, lim;

		if (index < this.data.getDataFromOptions(option).size())
			lim = ((List<double[]>) this.data.getDataFromOptions(option).get(index)).size() - 1;
		else
			lim = -1;
		if (lim == -1)
			return 0;
		hi = lim;
		lo = 0;
		while (lo != hi) {
			mi = (int) Math.floor((hi + lo) / 2.0f);
			if (p[1] > this.data.allData.get(index).get(mi)[1])
				lo = mi + 1;
			else {
				hi = mi;
			}

		}
		// The loop only narrows down to the last entry, so a p[1] above every entry needs this
		// step to return the row size.
		if (p[1] > this.data.allData.get(index).get(lo)[1])
			lo++;
		return lo;
	}

	/**
	 * 
	 * Tests whether or not the point lies in the bounding box
	 * */

	private boolean isInBox(double[] p, int option) {
		if (p[0] >= this.data.getBoundingBoxFromOptions(option)[2])
			return false;
		else if (p[0] < this.data.getBoundingBoxFromOptions(option)[0])
			return false;
		else if (p[1] >= this.data.getBoundingBoxFromOptions(option)[3])
			return false;
		else if (p[1] < this.data.getBoundingBoxFromOptions(option)[1])
			return false;
		else
			return true;
	}

	/**
	 * 
	 * Returns whether point p is close enough to point q
	 */
	private boolean isCloseEnough(double[] p, double[] q, double r) {

		// Compares the squared planar distance with r squared steps: r = 25 (INF_DIST2) accepts
		// points up to 5 x 0.0001 = 0.0005 apart.
		return this.getDistxy(p, q) <= r * SCALE * SCALE;
	}

	/**
	 * returns influential points of LatIn vertical direction
	 * */
	private double[][] findInfluentialVertical(double[] point, int index,
			int option) {
		double[][] record = null;

		// Returns null when the index is outside the rows, the row is empty, or no entry next to
		// p's insertion position lies within the INF_DIST2 radius.
		if (index < 0 || index >= this.data.getDataFromOptions(option).size())
			return record;
		if (((List<double[]>) this.data.getDataFromOptions(option).get(index)).size() <= 0)
			return record;

		// Candidates are the entry at the insertion index (first with second coordinate >= p[1])
		// and the one just before it, the nearest stored neighbours above and below p within the
		// row.
		int current_point_index = this.findData(point, index, option);
		double[][] temp = new double[2][];

		int count = 0;
		int currentCounting = 0;

		// check whether the point at the insertion index is close enough
		if (current_point_index < ((List<double[]>) this.data.getDataFromOptions(option).get(
				index)).size()
				&& current_point_index >= 0
				&& this.isCloseEnough(point, ((List<double[]>) this.data.getDataFromOptions(
						option).get(index)).get(current_point_index),
						INF_DIST2)) {
			temp[count] = ((List<double[]>) this.data.getDataFromOptions(option).get(index)).get(
					current_point_index);
			currentCounting = 1;
			count++;
		}

		// down
		int t = current_point_index - 1;

		if ((t < ((List<double[]>) this.data.getDataFromOptions(option).get(index)).size() && t >= 0)
				&& this.isCloseEnough(point, ((List<double[]>) this.data.getDataFromOptions(
						option).get(index)).get(t), INF_DIST2)) {
			temp[count] = ((List<double[]>) this.data.getDataFromOptions(option).get(index)).get(
					t);
			count++;
			currentCounting = 2;
		}
		// if only one was found
		if (count == 1) {
			boolean flag = false;

			// grow point down
			if (currentCounting == 2) {
				t = t - 1;
				if ((t < ((List<double[]>) this.data.getDataFromOptions(option).get(index)).size() && t >= 0)
						&& this.isCloseEnough(point, ((List<double[]>) this.data
								.getDataFromOptions(option).get(index)).get(t),
								INF_DIST2)) {
					temp[count] = ((List<double[]>) this.data.getDataFromOptions(option).get(
							index)).get(t);
					count++;
					flag = true;
				}

			} else { // grow point up
				// t was current_point_index - 1, so t + 2 is the entry after the one found.
				t = t + 2;
				if ((t < ((List<double[]>) this.data.getDataFromOptions(option).get(index)).size() && t >= 0)
						&& this.isCloseEnough(point, ((List<double[]>) this.data
								.getDataFromOptions(option).get(index)).get(t),
								INF_DIST2)) {
					// expeditious storage from high to low
					temp[1] = this
							.point(temp[0][0], temp[0][1], temp[0][2]);
					// temp[1] now holds a new array with the found entry's first three components,
					// made before temp[0] is overwritten.
					temp[0] = ((List<double[]>) this.data.getDataFromOptions(option)
							.get(index)).get(t);
					flag = true;
				}

			}
			// Without a second point only the single entry is returned, so callers get records of
			// length 1 as well as 2.
			if (!flag)
				record = new double[][] { temp[0] };
			else
				record = temp;

		} else if (count == 0) {
			return record;
		} else
			record = temp;

		return record;

	}

	/**
	 * 
	 * Returns the influential points of the vertical line <code>p</code>
	 */
	private double[][] findInfluentialPoints(double[] p, int option) {

		// The row of p is measured against the box of option - 1, the box that addPoint extends
		// for rows stored under option.
		int index = this.getLatIndex(p, option - 1);

		double[][] record = this.findInfluentialVertical(p, index, option);

		int count;
		int[] counter = { 1, 1 };
		int inqueue;
		if (record != null) {
			count = 1;

			if (record.length > 1) {
				// With two points, the perpendicular from their line to p picks the side searched
				// first: a non-negative first component means p lies toward higher rows, so
				// inqueue 0 (index + counter) goes first.
				double[] dir = this.normalizexy(this.getVectorxy(record[0],
						record[1]));
				double[] vec = this.getVectorxy(record[0], p);
				vec = this.getVectorxy(this
						.scale(dir, this.dotxy(dir, vec)), vec);
				if (vec[0] >= 0)
					inqueue = 0;
				else
					inqueue = 1;
			} else {
				// With one point, search first toward p's side of it: higher rows when the point's
				// first coordinate is not greater than p's.
				if (record[0][0] <= p[0])
					// if the point = node, 2 visits will be added
					inqueue = 0;
				else
					inqueue = 1;
			}
		} else {
			// Nothing in p's own row: start with lower rows (index - counter).
			count = 0;
			inqueue = 1;
		}
		int temp_index;
		double[][] temp;
		// find influential points on parallels
		while (count < 2 && (counter[0] < INF_DIST + 1 || counter[1] < INF_DIST + 1)) {

			// Visits row index + counter[0] or index - counter[1], at most INF_DIST rows out per
			// side, until two rows (p's own counting as one) have given points, so the result
			// holds at most two rows of one or two points each.
			temp_index = (int) (Math.pow(-1, inqueue) * counter[inqueue])
					+ index;
			temp = this.findInfluentialVertical(p, temp_index, option);

			counter[inqueue]++;

			if (temp != null) {
				count++;

				if (record != null) {

					// Higher-side rows are appended and lower-side rows prepended, so record stays
					// ordered by row index and, with two full rows, points[0] and points[3] are
					// opposite corners.
					if (inqueue == 0)
						record = this.joinTwoArrays(record, temp,
								record.length, temp.length);
					else
						record = this.joinTwoArrays(temp, record, temp.length,
								record.length);

				} else {
					record = temp;

				}

				// After a hit the other side is tried next while it still has rows left.
				int neighbor = 1 - inqueue;
				if (counter[neighbor] < INF_DIST + 1)
					inqueue = neighbor;

			} else {
				// After a miss the search stays on this side, moving outward, and switches only
				// once this side has passed INF_DIST rows.
				int neighbor = 1 - inqueue;
				if ((counter[neighbor] < INF_DIST + 1)
						&& (counter[inqueue] > INF_DIST))
					inqueue = neighbor;
			}

		}

		return record;
	}

	private double[][] joinTwoArrays(double[][] temp1, double[][] temp2,
			int temp1_size, int temp2_size) {

		// Only array references are copied; the point arrays stay shared with the stored rows.
		double[][] temp = new double[temp1_size + temp2_size][];
		System.arraycopy(temp1, 0, temp, 0, temp1_size);
		System.arraycopy(temp2, 0, temp, temp1_size, temp2_size);

		return temp;
	}

	/**
	 * 
	 * Reduces four or more points to three: the first, the fourth, and either
	 * the second or the third, depending on the side of the line joining the
	 * first and the fourth on which p lies.
	 */
	private double[][] refinePoints(double[] p, double[][] points) {
		// Null or fewer than four points pass through unchanged.
		double[][] refine = points;
		if (points != null) {
			if (points.length >= 4) {
				refine = new double[3][];
				refine[0] = points[0];
				refine[1] = points[3];

				// Four points are two rows of an upper and a lower neighbour; points[0] to
				// points[3] is a diagonal of that quadrilateral, and the sign of the perpendicular
				// from it to p picks the triangle on p's side: negative takes points[1], otherwise
				// points[2]. The result order is points[0], points[3], the chosen point.
				double[] cross = this.normalizexy(this.getVectorxy(
						points[0], points[3]));

				double[] temp = this.getVectorxy(points[0], p);
				temp = this.getVectorxy(this.scale(cross, this.dotxy(cross,
						temp)), temp);
				if (temp[0] < 0)
					refine[2] = points[1];
				else
					refine[2] = points[2];
			}
		}
		return refine;
	}

	/**
	 * 
	 * Finds the plane corresponding to point p with contourPoints given by
	 * points[] and return its Altitude
	 */
	private double interpolateDepth(double[] p, double[][] points) {
		// 0 is the no-data result: returned for null or fewer than two points, more than three, a
		// vertical plane, or any value the range filters reject; updateRaster stores it as is and
		// interpolateSquare treats 0 as a missing corner.
		double interpolated = 0;

		if (points != null) {
			if (points.length >= 2) {

				if (points.length > 3) {
					Log.d(this.TAG, "error...why more than 3 points");

				} else {

					if (points.length > 2) {

						double[][] f = points;

						double[] e12 = this.getVector(f[0], f[1]);
						double[] e13 = this.getVector(f[0], f[2]);

						double[] n = this.crossProduct(e12, e13);
						double[] r = f[0];
						if (n[2] != 0) {
							// The plane through the three points is n . (x - r) = 0 with n = e12 x
							// e13; solving it for the third coordinate at p gives this formula,
							// and n[2] == 0 means the three points are collinear in the plane.
							interpolated = r[2]
									+ (n[0] * (r[0] - p[0]) + n[1]
											* (r[1] - p[1])) / n[2];
						} else {
							interpolated = 0;
						}

						double[] iarr = { points[0][2], points[1][2],
								points[2][2] };
						// minDepth is the smallest depth and maxDepth the largest. The plane result is
						// kept only if it is above about 10 ulp of 1.0 and within one depth range
						// beyond them: depths 2, 3, 5 accept (0, 8].
						double minDepth = Math.min(iarr[0], Math.min(iarr[1],
								iarr[2]));
						double maxDepth = Math.max(iarr[0], Math.max(iarr[1],
								iarr[2]));
						// very tight filter in considering the max problem
						double offset = maxDepth - minDepth;

						if (interpolated <= Math.ulp(1.0) * 10
								|| interpolated < minDepth - offset
								|| interpolated > maxDepth + offset) {
							// try to fix the problem
							double[] ip = this.getVectorxy(p, points[0]);
							double[] pi = this.getVectorxy(p, points[1]);
							double[] ii = this.getVectorxy(p, points[2]);
							// Fallback to one edge: the pair of vertices whose directions from p
							// have the smallest dot product, the widest angle seen from p, is kept
							// in e (default f[0], f[1]) and interpolated like the two-point case.
							double t1 = this.dotxy(ip, pi);
							double t2 = this.dotxy(pi, ii);
							double t3 = this.dotxy(ii, ip);

							double[][] e = { f[0], f[1] };
							if (t3 < t2 && t3 < t1)
								e[1] = f[2];
							else if (t2 < t3 && t2 < t1)
								e[0] = f[2];

							double[] dir = this.normalizexy(this.getVector(
									e[0], e[1]));

							double[] orig = this.getVectorxy(e[0], p);

							t3 = this.dotxy(dir, orig);
							double[] vec = this.getVector(this.scale(dir, t3),
									orig);

							// A point farther from the edge's line than this fixed
							// squared-distance limit gets 0.
							if (this.dotxy(vec, vec) > 3.124999842111722e-08) {
								interpolated = 0;
							} else {
								interpolated = e[0][2] + t3 * dir[2];

								double ledge = e[0][2], hedge = e[1][2];
								if (ledge < hedge) {
									ledge = e[1][2];
									hedge = e[0][2];
								}
								double offset2 = ledge - hedge;
								interpolated = (interpolated < Math.ulp(1.0) * 10
										|| interpolated < hedge - offset2 || interpolated > ledge
										+ offset2) ? 0
										: interpolated;
							}

						}

					} else if (points.length > 1) {
						double[] dir = this.normalizexy(this.getVector(
								points[0], points[1]));

						double[] orig = this.getVectorxy(points[0], p);

						double t = this.dotxy(dir, orig);
						double[] vec = this.getVectorxy(this.scale(dir, t),
								orig);

						if (this.dotxy(vec, vec) > 3.124999842111722e-08) {
							interpolated = 0;
						} else {
							// Linear along the line and not clamped to the segment: for (0, 0, 2)
							// and (0.0002, 0, 4), dir = (1, 0, 10000), so p = (0.0001, 0) gives t
							// = 0.0001 and depth 2 + 0.0001 x 10000 = 3. Extrapolation up to one
							// depth range past the ends survives, here up to 6.
							interpolated = points[0][2] + t * dir[2];
							double ledge = points[0][2], hedge = points[1][2];
							if (ledge < hedge) {
								ledge = points[1][2];
								hedge = points[0][2];
							}
							double offset = ledge - hedge;
							// ignore only the point in the line
							interpolated = (interpolated <= Math.ulp(1.0) * 10
									|| interpolated < hedge - offset
									|| interpolated > ledge + offset ? 0
									: interpolated);
						}
					}

				}
			}
		}
		return interpolated;
	}

	/**
	 * 
	 * make sure the bounding box can cover whole region. adjust this bounding
	 * box to the multiples of scale
	 * */
	private void updateBounds(double[] location, int option) {
		// Box layout is [min first, min second, max first, max second], each snapped to the SCALE
		// grid: a first point at 12.34567 gives min 12.3456 and max 12.3457. Later points move
		// only a bound they fall beyond, so the box never shrinks.
		if (Double.isNaN(this.data.getBoundingBoxFromOptions(option)[0])) {
			// initialize the bounding box
			this.data.getBoundingBoxFromOptions(option)[0] = NewCommonFunctions
					.roundingDouble(location[0]
							- this.modulus(location[0], SCALE), 4);
			this.data.getBoundingBoxFromOptions(option)[1] = NewCommonFunctions
					.roundingDouble(location[1]
							- this.modulus(location[1], SCALE), 4);
			this.data.getBoundingBoxFromOptions(option)[2] = NewCommonFunctions
					.roundingDouble(location[0]
							- this.modulus(location[0], SCALE) + SCALE, 4);
			this.data.getBoundingBoxFromOptions(option)[3] = NewCommonFunctions
					.roundingDouble(location[1]
							- this.modulus(location[1], SCALE) + SCALE, 4);
		} else {
			if (location[0] >= this.data.getBoundingBoxFromOptions(option)[2])
				this.data.getBoundingBoxFromOptions(option)[2] = NewCommonFunctions
						.roundingDouble(location[0]
								- this.modulus(location[0], SCALE) + SCALE, 4);
			else if (location[0] < this.data.getBoundingBoxFromOptions(option)[0])
				this.data.getBoundingBoxFromOptions(option)[0] = NewCommonFunctions
						.roundingDouble(location[0]
								- this.modulus(location[0], SCALE), 4);

			if (location[1] >= this.data.getBoundingBoxFromOptions(option)[3])
				this.data.getBoundingBoxFromOptions(option)[3] = NewCommonFunctions
						.roundingDouble(location[1]
								- this.modulus(location[1], SCALE) + SCALE, 4);
			else if (location[1] < this.data.getBoundingBoxFromOptions(option)[1])
				this.data.getBoundingBoxFromOptions(option)[1] = NewCommonFunctions
						.roundingDouble(location[1]
								- this.modulus(location[1], SCALE), 4);
		}
	}

	/**
	 * Inserts a point into the given row, keeping the row sorted.
	 */

	private int insertPoint(double[] point, int visit, int option) {
		int index;
		// Only row 0 is created here, and only when no rows exist; any other visit row must
		// already exist, which addPoint ensures before calling.
		if (this.data.getDataFromOptions(option).isEmpty()) {
			this.data.getDataFromOptions(option).add(new ArrayList<double[]>());
		}

		// add to list
		index = this.findData(point, visit, option);

		((List<double[]>) this.data.getDataFromOptions(option).get(visit)).add(index, point);
		// Position of the point within its row, which stays ascending by second coordinate.
		return index;
	}

	private boolean addRasterPoint(double[] location) {
		// true => modified
		boolean modified = true;
		// First raster point: a 10 x 10 grid of zero-depth entries, one control cell, with the
		// point's depth at [0][0] and the raster box started at its cell.
		if (this.data.rasterData.size() == 0) {

			for (int ii = 0; ii < RASTER_IMAGE_SCALE; ii++) {
				List<double[]> list = new ArrayList<double[]>();
				for (int j = 0; j < RASTER_IMAGE_SCALE; j++) {
					list.add(this.point(0, 0, 0));
				}
				this.data.rasterData.add(list);
			}

			this.data.rasterData.get(0).get(0)[2] = location[2];
			this.updateBounds(location, 2);
		} else {
			// The grid is rows (second coordinate) of columns (first coordinate); these control
			// indices are relative to the raster box before this point extends it.
			int h = this.data.rasterData.size();
			int w = this.data.rasterData.get(0).size();

			int[] index = this.getRasterControlIndex(location);

			// A negative column index prepends that many columns, so once the lower bound moves
			// down by the same number of cells the point lands at column 0; index -20 adds 20
			// columns, two control cells.
			if (index[0] < 0) {
				for (int i = 0; i < h; i++) {
					for (int j = 0; j < 0 - index[0]; j++) {
						this.data.rasterData.get(i).add(0, this.point(0, 0, 0));
					}
				}
				modified = true;
			} else if (index[0] >= w) {
				// Past the right edge the width becomes index + 10, enough for the point's whole
				// control cell.
				for (int i = 0; i < h; i++) {
					for (int j = 0; j < index[0] - w
							+ RASTER_IMAGE_SCALE; j++) {
						this.data.rasterData.get(i).add(this.point(0, 0, 0));
					}
				}
				modified = true;
			} else
				modified = false;
			// add rows if the point is not in the total range
			int numberOfCol = this.data.rasterData.get(0).size();
			if (index[1] < 0) {

				for (int i = 0; i < 0 - index[1]; i++) {
					List<double[]> list = new ArrayList<double[]>();
					for (int j = 0; j < numberOfCol; j++) {
						list.add(this.point(0, 0, 0));
					}
					this.data.rasterData.add(0, list);
				}
				modified = true;
			} else if (index[1] >= h) {
				for (int i = 0; i < index[1] - h + RASTER_IMAGE_SCALE; i++) {
					List<double[]> list = new ArrayList<double[]>();
					for (int j = 0; j < numberOfCol; j++) {
						list.add(this.point(0, 0, 0));
					}
					this.data.rasterData.add(list);
				}
				modified = true;
			}

			this.updateBounds(location, 2);
			// adjust the location
			index = this.getRasterControlIndex(location);
			// no matter updated or not
			this.data.rasterData.get(index[1]).get(index[0])[2] = location[2];
		}

		// True when the grid was created or resized, false when only a value changed.
		return modified;
	}

	/**
	 * 
	 * Adds a point to the data rows of the given option and extends the
	 * bounding box kept under the previous option. Points without a positive
	 * depth are rejected.
	 * */
	private int[] addPoint(double[] location, int option) {
		int[] index = new int[2];
		// Depth must exceed about ten ulp of 1.0; rejected samples return {-1, -1} and are not
		// stored.
		if (location.length < 3
				|| location[2] <= Math.ulp(1.0) * 10)
			return new int[] { -1, -1 };
		// Rows are stored under option but their box under option - 1, the same pairing
		// findInfluentialPoints uses.
		int boxOption = option - 1;
		int lat_index;
		if (this.data.getDataFromOptions(option).size() == 0
				|| ((List<double[]>) this.data.getDataFromOptions(option).get(0)).size() == 0) {
			index[1] = this.insertPoint(location, 0, option);
			index[0] = 0;
			this.updateBounds(location, boxOption);
		} else // insert into the list otherwise
		{
			// The row index is taken against the box before it is extended; extending first could
			// lower the minimum and misplace the row.
			lat_index = this.getLatIndex(location, boxOption);

			// add the row if is not in the total range
			if (lat_index < 0) {
				// A negative index prepends -lat_index rows so that, once updateBounds lowers the
				// minimum to the point's cell, row 0 is that cell and older rows keep their
				// offset: minimum 12.3456 and a point at 12.34535 give -3, three new rows, and a
				// minimum of 12.3453.
				for (int i = lat_index; i < 0; i++) {
					this.data.getDataFromOptions(option).add(0,
							new ArrayList<double[]>());

				}
				// this point is first added
				index[0] = 0;
				index[1] = this.insertPoint(location, 0, option);
			} else {
				// Missing rows up to lat_index are created empty.
				if (this.data.getDataFromOptions(option).size() < lat_index + 1) {
					// add brand new rows
					for (int i = this.data.getDataFromOptions(option).size(); i < lat_index + 1; i++) {
						this.data.getDataFromOptions(option)
								.add(new ArrayList<double[]>());
					}
				}
				index[0] = lat_index;
				index[1] = this.insertPoint(location, lat_index, option);

			}
			// update the bounding box whatever
			this.updateBounds(location, boxOption);

		}
		// Holds the row and the position within it; addPointAndUpdateRasterData does not use it.
		return index;
	}

	private int[] updateRaster(double[] location) {

		int[] error = new int[5];
		double x, y;
		// coord is the lower corner of the control cell holding the sample.
		double[] coord = this.point(NewCommonFunctions.roundingDouble(location[0] - this.modulus(location[0], RASTER_SCALE), 4), 
				NewCommonFunctions.roundingDouble(location[1] - this.modulus(location[1], RASTER_SCALE), 4));
		boolean modi = false;
		// First pass: grid nodes spaced RASTER_SCALE around that corner; each node within the
		// INF_DIST2 radius of the sample gets a depth interpolated from the sample rows, 0 when
		// none can be found.
		for (x = coord[0] - RASTER_SCALE; x <= coord[0] + RASTER_INF; x += RASTER_SCALE) {
			for (y = coord[1] - RASTER_SCALE; y <= coord[1] + RASTER_INF; y += RASTER_SCALE) {

				double[] pf = this.point(NewCommonFunctions.roundingDouble(x, 4), NewCommonFunctions.roundingDouble(y, 4));
				if (this.isCloseEnough(location, pf, INF_DIST2)) {
					pf[2] = this
							.interpolateDepth(pf, this.refinePoints(pf,
									this.findInfluentialPoints(pf, 1)));

					// The node is shifted half a cell before storing so the floored control index
					// is the cell whose corner is the node, not a neighbour reached through
					// rounding.
					boolean temp = this.addRasterPoint(this.point(
							pf[0] + RASTER_SCALE / 2, pf[1]
									+ RASTER_SCALE / 2, pf[2]));

					// modi becomes true once any call has resized the raster.
					modi = (!temp && !modi) ? false : true;

				}// end of close enough

			}

		}
		int h = this.data.rasterData.size();
		int w = this.data.rasterData.get(0).size();
		double x2, y2;
		double[] point = new double[] { NewCommonFunctions.roundingDouble(location[0], 4),
				NewCommonFunctions.roundingDouble(location[1], 4), location[2] };

		// Second pass: for each control cell around the rounded sample whose far corners (index +
		// 10) still lie inside the grid, the cell's 10 x 10 block is refilled from its four corner
		// depths; only positive, non-NaN values are written.
		for (x2 = point[0] - RASTER_INF; x2 <= point[0] + RASTER_INF; x2 += RASTER_SCALE)
			for (y2 = point[1] - RASTER_INF; y2 <= point[1] + RASTER_INF; y2 += RASTER_SCALE) {

				double temp = NewCommonFunctions.roundingDouble(x2, 4);
				double temp2 = NewCommonFunctions.roundingDouble(y2, 4);
				int indices[] = this.getRasterControlIndex(this.point(temp,
						temp2));
				if (indices[0] >= 0 && indices[0] < w - RASTER_IMAGE_SCALE
						&& indices[1] >= 0 && indices[1] < h - RASTER_IMAGE_SCALE) {

					// Any exception from the corner reads or the fill is printed and that cell is
					// skipped.
					try {
						double[][] temp_data = this.interpolateSquare(
								new double[] {
										this.data.rasterData.get(indices[1])
												.get(indices[0])[2],
										this.data.rasterData.get(indices[1])
												.get(indices[0]
														+ RASTER_IMAGE_SCALE)[2],
										this.data.rasterData
												.get(indices[1]
														+ RASTER_IMAGE_SCALE)
												.get(indices[0]
														+ RASTER_IMAGE_SCALE)[2],
										this.data.rasterData
												.get(indices[1]
														+ RASTER_IMAGE_SCALE)
												.get(indices[0])[2] },
								RASTER_IMAGE_SCALE, RASTER_IMAGE_SCALE);
						int i, j;
						for (i = 0; i < temp_data.length; i++)
							for (j = 0; j < temp_data[i].length; j++) {
								if (!Double.isNaN(temp_data[i][j])
										&& temp_data[i][j] > 0) {
									this.data.rasterData.get(indices[1] + i)
											.get(indices[0] + j)[2] = temp_data[i][j];

								}

							}

					} catch (Exception err) {
						err.printStackTrace();

					}
				}

			}
		// [0] is 1 if the grid was resized; [1] to [4] are the start column, start row, end column
		// and end row of the raster area around the sample, clamped to the grid, or -1 when
		// nothing was resized.
		error[0] = modi ? 1 : 0;
		error[1] = error[2] = error[3] = error[4] = -1;
		if (modi) {
			int[] start = this.getRasterControlIndex(this.point(
					location[0] - RASTER_INF, location[1] - RASTER_INF, 0));
			int[] size = this.getRasterControlIndex(this.point(location[0]
					+ RASTER_INF, location[1] + RASTER_INF, 0));
			// End indices are pushed one control cell further to cover the far cell's whole block
			// before being clamped to the last index.
			size[0] += RASTER_IMAGE_SCALE;
			size[1] += RASTER_IMAGE_SCALE;
			if (start[0] < 0)
				start[0] = 0;
			if (start[1] < 0)
				start[1] = 0;
			if (size[0] > this.data.rasterData.get(0).size() - 1)
				size[0] = this.data.rasterData.get(0).size() - 1;
			if (size[1] > this.data.rasterData.size() - 1)
				size[1] = this.data.rasterData.size() - 1;
			error[1] = start[0];
			error[2] = start[1];
			error[3] = size[0];
			error[4] = size[1];

		}
		return error;
	}

	/**
	 * Adds a depth sample and updates the raster around it.
	 */
	public void addPointAndUpdateRasterData(double obj_lat, double obj_lon, double obj_depth) {
		// Longitude becomes the first coordinate and latitude the second, the order used by every
		// row, box and raster index.
		double[] loc = this.point(obj_lon, obj_lat, obj_depth);
		// insert point

		this.addPoint(loc, 1);
		// Runs after addPoint so the new sample is among the points interpolated from; it runs
		// even when addPoint rejected the sample.
		this.updateRaster(loc);

	}

	/**
	 * Computes the modulus of x with base mod. Any base other than 3 is
	 * replaced by 0.0001.
	 */
	private double modulus(double x, double mod) {
		// SCALE and RASTER_SCALE, floats not exactly 0.0001, fall through to the double 0.0001
		// base; crossProduct passes 3 and keeps it.
		double MOD = 0.0001;
		mod = (mod == 3.0) ? mod : MOD;
		x = x % mod;
		// Brings the result into [0, mod): -0.00003 with base 0.0001 gives 0.00007, so subtracting
		// it floors negative coordinates down to -0.0001 as well.
		return (x < 0) ? x + mod : x;
	}

	/**
	 * Creates a point with zero altitude.
	 */
	private double[] point(double x, double y) {
		double[] point = { x, y, 0 };
		return point;

	}

	private double[] point(double x, double y, double altitude) {
		double[] point = { x, y, altitude };
		return point;

	}

}
