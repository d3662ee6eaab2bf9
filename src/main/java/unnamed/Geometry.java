/*
 * Provides stateless 2D helpers on DoublePoint and Circle, with Tolerance.epsilon as the shared
 * cutoff for near-zero spans and determinants. The interpolation helpers blend values by position
 * or by inverse squared distance, and rayIntersection reduces to lineIntersection.
 * circleIntersections feeds allCircleIntersections, whose result centerOf reduces to a single
 * point through minDistanceMidpoint or minPerimeterCentroid. isConvexTurn relies on orientation,
 * which first tries the floating-point filter orientationDeterminant and recomputes with
 * ExactDouble only when that filter reports 2.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Geometry {
	/**
	 * Interpolates linearly along x when the x span exceeds epsilon, otherwise along y, and
	 * otherwise averages the two values. For example, start (0,0) with value 10, end (4,0) with
	 * value 30 and point x=1 give 10 + 20*1/4 = 15. Only one coordinate of point is used.
	 */
	public static double interpolate(DoublePoint start, double startValue, DoublePoint end, double endValue, DoublePoint point) {
		if(Math.abs(end.x - start.x) > Tolerance.epsilon) {
			return startValue + (endValue - startValue) * (point.x - start.x) / (end.x - start.x);
		} else {
			return Math.abs(end.y - start.y) > Tolerance.epsilon ? startValue + (endValue - startValue) * (point.y - start.y) / (end.y - start.y) : (startValue + endValue) / 2.0D;
		}
	}

	/**
	 * Weights each value by 1/d² and normalizes the weights. Distances 1 and 2 give weights 1 and
	 * 0.25, which are shares 0.8 and 0.2, so values 10 and 20 blend to 12.
	 */
	public static double inverseDistanceInterpolate(DoublePoint first, double firstValue, DoublePoint second, double secondValue, DoublePoint point) {
		double firstDistance = distance(first, point);
		double secondDistance = distance(second, point);
		double firstWeight = 1.0D / firstDistance;
		firstWeight *= firstWeight;
		double secondWeight = 1.0D / secondDistance;
		secondWeight *= secondWeight;
		double totalWeight = firstWeight + secondWeight;
		double firstShare = firstWeight / totalWeight;
		double secondShare = secondWeight / totalWeight;
		return firstShare * firstValue + secondShare * secondValue;
	}

	/**
	 * Carries the change per unit of distance from second to first onward, past first, by point's
	 * distance from first. First (0,0) with value 10, second (2,0) with value 6 and point (-1,0)
	 * give 10 + 4/2*1 = 12. The distance is unsigned, so point (1,0) also gives 12.
	 */
	public static double extrapolate(DoublePoint first, double firstValue, DoublePoint second, double secondValue, DoublePoint point) {
		return firstValue + (firstValue - secondValue) / distance(first, second) * distance(first, point);
	}

	/**
	 * Works like inverseDistanceInterpolate over three samples, with the same 1/d² weights
	 * normalized to sum to one.
	 */
	public static double inverseDistanceInterpolate3(DoublePoint first, double firstValue, DoublePoint second, double secondValue, DoublePoint third, double thirdValue, DoublePoint point) {
		double firstDistance = distance(first, point);
		double secondDistance = distance(second, point);
		double thirdDistance = distance(third, point);
		double firstWeight = 1.0D / firstDistance;
		firstWeight *= firstWeight;
		double secondWeight = 1.0D / secondDistance;
		secondWeight *= secondWeight;
		double thirdWeight = 1.0D / thirdDistance;
		thirdWeight *= thirdWeight;
		double totalWeight = firstWeight + secondWeight + thirdWeight;
		double firstShare = firstWeight / totalWeight;
		double secondShare = secondWeight / totalWeight;
		double thirdShare = thirdWeight / totalWeight;
		return firstShare * firstValue + secondShare * secondValue + thirdShare * thirdValue;
	}

	/**
	 * Requires exactly four points and returns null otherwise. It compares only pairs made of one
	 * point from indices 0-1 and one from 2-3, and the closest pair's midpoint wins, with the
	 * first found kept on ties.
	 */
	public static DoublePoint minDistanceMidpoint(ArrayList points) {
		DoublePoint result = null;
		if(points != null && points.size() == 4) {
			double minDistance = Double.POSITIVE_INFINITY;

			for (int i = 0; i < 2; ++i) {
				for (int j = 2; j < 4; ++j) {
					double pairDistance = distance((DoublePoint) points.get(i), (DoublePoint) points.get(j));
					if(pairDistance < minDistance) {
						result = midpoint((DoublePoint) points.get(i), (DoublePoint) points.get(j));
						minDistance = pairDistance;
					}
				}
			}

		}
		return result;
	}

	/**
	 * Checks every triple and returns the centroid of the one with the smallest perimeter, keeping
	 * the first on ties; fewer than three points leave the result null.
	 */
	public static DoublePoint minPerimeterCentroid(ArrayList points) {
		DoublePoint result = null;
		if(points == null) return null;
		else {
			double minPerimeter = Double.POSITIVE_INFINITY;

			for (int i = 0; i < points.size() - 2; ++i) {
				for (int j = i + 1; j < points.size() - 1; ++j) {
					for (int k = j + 1; k < points.size(); ++k) {
						double trianglePerimeter = perimeter((DoublePoint) points.get(i), (DoublePoint) points.get(j), (DoublePoint) points.get(k));
						if(trianglePerimeter < minPerimeter) {
							result = centroid((DoublePoint) points.get(i), (DoublePoint) points.get(j), (DoublePoint) points.get(k));
							minPerimeter = trianglePerimeter;
						}
					}
				}
			}

			return result;
		}
	}

	/**
	 * Returns the parts-1 values strictly between from and to at equal steps: from 0, to 10 and
	 * parts 4 give 2.5, 5 and 7.5. parts 1 gives an empty array, and parts below 1 throws
	 * NegativeArraySizeException.
	 */
	public static double[] subdivideValues(double from, double to, int parts) {
		double[] values = new double[parts - 1];

		for (int i = 0; i < values.length; ++i) {
			values[i] = from + (to - from) / (double) parts * ((double) i + 1.0D);
		}

		return values;
	}

	/**
	 * Works like subdivideValues, applying the same equal steps to x and y.
	 */
	public static DoublePoint[] subdividePoints(DoublePoint from, DoublePoint to, int parts) {
		DoublePoint[] points = new DoublePoint[parts - 1];

		for (int i = 0; i < points.length; ++i) {
			points[i] = new DoublePoint(from.x + (to.x - from.x) / (double) parts * ((double) i + 1.0D), from.y + (to.y - from.y) / (double) parts * ((double) i + 1.0D));
		}

		return points;
	}

	/**
	 * Solves the two infinite lines in parametric form, where the denominator is the cross product
	 * of their directions. If it and both numerators are near zero, the lines coincide and the
	 * first segment's midpoint is returned; if only it is near zero, they are parallel and the
	 * result is null. t is not clamped, so the point may lie outside both segments. For example,
	 * (0,0)-(2,2) against (0,2)-(2,0) gives denominator -8, t = 0.5 and the point (1,1).
	 */
	public static DoublePoint lineIntersection(DoublePoint lineStart, DoublePoint lineEnd, DoublePoint otherStart, DoublePoint otherEnd) {
		double denominator = (otherEnd.y - otherStart.y) * (lineEnd.x - lineStart.x) - (otherEnd.x - otherStart.x) * (lineEnd.y - lineStart.y);
		double numerator = (otherEnd.x - otherStart.x) * (lineStart.y - otherStart.y) - (otherEnd.y - otherStart.y) * (lineStart.x - otherStart.x);
		double otherNumerator = (lineEnd.x - lineStart.x) * (lineStart.y - otherStart.y) - (lineEnd.y - lineStart.y) * (lineStart.x - otherStart.x);
		if(Math.abs(numerator) < Tolerance.epsilon && Math.abs(otherNumerator) < Tolerance.epsilon && Math.abs(denominator) < Tolerance.epsilon) {
			return new DoublePoint((lineStart.x + lineEnd.x) / 2.0D, (lineStart.y + lineEnd.y) / 2.0D);
		} else if(Math.abs(denominator) < Tolerance.epsilon) {
			return null;
		} else {
			double t = numerator / denominator;
			return new DoublePoint(lineStart.x + t * (lineEnd.x - lineStart.x), lineStart.y + t * (lineEnd.y - lineStart.y));
		}
	}

	/**
	 * Bearings are degrees measured clockwise from +y: the step (cos(90-b), sin(90-b)) equals (sin
	 * b, cos b), so 0 points to +y and 90 to +x. Bearings that differ by a multiple of 180, such
	 * as 10 and 190, return null. Otherwise a point one unit along each bearing turns each ray
	 * into a line for lineIntersection, so the result can lie behind either origin.
	 */
	public static DoublePoint rayIntersection(DoublePoint origin, double bearing, DoublePoint otherOrigin, double otherBearing) {
		if(Math.abs(bearing - otherBearing) % 180.0D < Tolerance.epsilon) {
			return null;
		} else {
			DoublePoint direction = new DoublePoint(origin.x + Math.cos(Math.toRadians(90.0D - bearing)), origin.y + Math.sin(Math.toRadians(90.0D - bearing)));
			DoublePoint otherDirection = new DoublePoint(otherOrigin.x + Math.cos(Math.toRadians(90.0D - otherBearing)), otherOrigin.y + Math.sin(Math.toRadians(90.0D - otherBearing)));
			return lineIntersection(origin, direction, otherOrigin, otherDirection);
		}
	}

	/**
	 * Returns no points when the circles are apart or one lies inside the other, and tangent
	 * circles also return none because both tests include equality. Otherwise, along is the
	 * distance from the first center to the chord's midpoint and height is half the chord. Centers
	 * (0,0) and (8,0) with radius 5 each give along 4, height 3 and the points (4,3) and (4,-3).
	 */
	public static DoublePoint[] circleIntersections(Circle first, Circle second) {
		double centerDistance = distance(first.center, second.center);
		if(centerDistance >= first.radius + second.radius) {
			return new DoublePoint[0];
		} else if(centerDistance <= Math.abs(first.radius - second.radius)) {
			return new DoublePoint[0];
		} else {
			double firstRadiusSquared = first.radius * first.radius;
			double secondRadiusSquared = second.radius * second.radius;
			double along = (firstRadiusSquared - secondRadiusSquared + centerDistance * centerDistance) / (2.0D * centerDistance);
			double height = Math.sqrt(firstRadiusSquared - along * along);
			double baseX = first.center.x + (second.center.x - first.center.x) * along / centerDistance;
			double baseY = first.center.y + (second.center.y - first.center.y) * along / centerDistance;
			double offsetX = -(second.center.y - first.center.y) * (height / centerDistance);
			double offsetY = -(second.center.x - first.center.x) * (height / centerDistance);
			DoublePoint firstPoint = new DoublePoint(baseX + offsetX, baseY - offsetY);
			DoublePoint secondPoint = new DoublePoint(baseX - offsetX, baseY + offsetY);
			return new DoublePoint[]{firstPoint, secondPoint};
		}
	}

	/**
	 * Visits each unordered pair once, and every pair adds zero or two points, so three circles
	 * yield 0, 2, 4 or 6 points.
	 */
	public static ArrayList allCircleIntersections(ArrayList circles) {
		ArrayList intersections = new ArrayList();

		for (int i = 0; i < circles.size() - 1; ++i) {
			for (int j = i + 1; j < circles.size(); ++j) {
				intersections.addAll(Arrays.asList(circleIntersections((Circle) circles.get(i), (Circle) circles.get(j))));
			}
		}

		return intersections;
	}

	/**
	 * Treats points[from..to] as a closed ring and looks at its topmost vertex, the first one with
	 * the largest y. It returns true when previous, top and next turn counterclockwise, or, when
	 * they are collinear, when previous lies right of next; for a simple polygon this means the
	 * ring winds counterclockwise. For example, the square (0,0),(1,0),(1,1),(0,1) has top (1,1),
	 * previous (1,0), next (0,1) and turn 1, so the result is true.
	 */
	public static boolean isConvexTurn(List points, int from, int to) {
		int count = to - from + 1;
		if(count < 3) {
			return false;
		} else {
			DoublePoint top = (DoublePoint)points.get(from);
			int topIndex = from;

			for (int index = from + 1; index <= to; ++index) {
				if(((DoublePoint)points.get(index)).getY() > top.getY()) {
					top = (DoublePoint)points.get(index);
					topIndex = index;
				}
			}

			// nearest point before the top one (wrapping around) that differs from it
			int previous = topIndex;
			do {
				if(--previous < from) {
					previous = to;
				}
			} while (((DoublePoint)points.get(previous)).getY() == top.getY() && ((DoublePoint)points.get(previous)).getX() == top.getX() && previous != topIndex);

			// nearest point after the top one (wrapping around) that differs from it
			int next = topIndex;
			do {
				// Steps forward with wrap-around inside from..to: with from 2 and to 5, next 5
				// becomes (5-2+1)%4+2 = 2.
				next = (next - from + 1) % count + from;
			} while (((DoublePoint)points.get(next)).getY() == top.getY() && ((DoublePoint)points.get(next)).getX() == top.getX() && next != topIndex);

			// Gives up when a neighbor still equals top, which happens only when the loop came
			// back to topIndex because every point is identical. It also gives up when both
			// neighbors are the same point, since that leaves no turn to measure.
			if(!(((DoublePoint)points.get(previous)).getY() == top.getY() && ((DoublePoint)points.get(previous)).getX() == top.getX() || ((DoublePoint)points.get(next)).getY() == top.getY() && ((DoublePoint)points.get(next)).getX() == top.getX() || ((DoublePoint)points.get(next)).getY() == ((DoublePoint)points.get(previous)).getY() && ((DoublePoint)points.get(next)).getX() == ((DoublePoint)points.get(previous)).getX())) {
				int turn = orientation(new Vector3(((DoublePoint)points.get(previous)).getX(), ((DoublePoint)points.get(previous)).getY(), 0.0D), new Vector3(top.getX(), top.getY(), 0.0D), new Vector3(((DoublePoint)points.get(next)).getX(), ((DoublePoint)points.get(next)).getY(), 0.0D));
				return turn == 0?((DoublePoint)points.get(previous)).getX() > ((DoublePoint)points.get(next)).getX():turn > 0;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the filter's answer whenever it is -1, 0 or 1, where positive means
	 * counterclockwise. The exact path computes (second-first)×(third-second) while the filter
	 * uses (first-third)×(second-third); both equal twice the triangle's signed area, so their
	 * signs agree.
	 */
	public static int orientation(Vector3 first, Vector3 second, Vector3 third) {
		int estimate = orientationDeterminant(first, second, third);
		if(estimate <= 1) return estimate;
		// the fast estimate was too close to call, so recompute with exact arithmetic
		ExactDouble firstDx = ExactDouble.of(second.x).plus(-first.x);
		ExactDouble firstDy = ExactDouble.of(second.y).plus(-first.y);
		ExactDouble secondDx = ExactDouble.of(third.x).plus(-second.x);
		ExactDouble secondDy = ExactDouble.of(third.y).plus(-second.y);
		ExactDouble leftProduct = firstDx.multiply(secondDy);
		ExactDouble rightProduct = firstDy.multiply(secondDx);
		ExactDouble determinant = leftProduct.subtract(rightProduct);
		return determinant.signum();
	}

	/**
	 * Returns the sign of the orientation determinant, or 2 when rounding error may have changed it.
	 */
	public static int orientationDeterminant(Vector3 first, Vector3 second, Vector3 third) {
		double left = (first.x - third.x) * (second.y - third.y);
		double right = (first.y - third.y) * (second.x - third.x);
		double determinant = left - right;
		double sum;
		// When left and right differ in sign, or left is 0 or NaN, subtracting them cannot cancel,
		// so the sign is returned at once.
		if(left > 0.0D) {
			if(right <= 0.0D) {
				return sign(determinant);
			}

			sum = left + right;
		} else {
			if(!(left < 0.0D)) {
				return sign(determinant);
			}

			if(right >= 0.0D) {
				return sign(determinant);
			}

			sum = -left - right;
		}

		// With same-sign products, the bound grows with their magnitude. For example, left 3 and
		// right 3 give determinant 0 against a bound of 6e-15, so 2 is returned.
		double errorBound = 1.0E-15D * sum;
		return determinant >= errorBound || -determinant >= errorBound?sign(determinant):2;
	}

	/**
	 * Shifts both ends by offset along the unit normal (dy, -dx)/length, placing corners 0 and 1
	 * on one side and corners 2 and 3 on the other. The segment (0,0) to (2,0) with offset 1 gives
	 * (0,-1), (2,-1), (0,1) and (2,1).
	 */
	public static DoublePoint[] perpendicularPoints(DoublePoint start, DoublePoint end, double offset) {
		DoublePoint[] corners = new DoublePoint[4];
		double length = distance(start, end);
		corners[0] = new DoublePoint(start.x + offset * (end.y - start.y) / length, start.y + offset * (start.x - end.x) / length);
		corners[1] = new DoublePoint(end.x + offset * (end.y - start.y) / length, end.y + offset * (start.x - end.x) / length);
		corners[2] = new DoublePoint(start.x - offset * (end.y - start.y) / length, start.y - offset * (start.x - end.x) / length);
		corners[3] = new DoublePoint(end.x - offset * (end.y - start.y) / length, end.y - offset * (start.x - end.x) / length);
		return corners;
	}

	/**
	 * Takes t as the dot product over the squared length, with no clamping, so the foot may lie
	 * beyond the segment. Line (0,0)-(4,0) and point (1,3) give t 0.25 and the foot (1,0).
	 */
	public static DoublePoint projectOntoLine(DoublePoint lineStart, DoublePoint lineEnd, DoublePoint point) {
		double dx = lineEnd.x - lineStart.x;
		double dy = lineEnd.y - lineStart.y;
		double t = ((point.x - lineStart.x) * dx + (point.y - lineStart.y) * dy) / (dx * dx + dy * dy);
		return new DoublePoint(lineStart.x + t * dx, lineStart.y + t * dy);
	}

	/**
	 * Sends four intersection points to minDistanceMidpoint and six to minPerimeterCentroid; any
	 * other count, or a null list, gives null.
	 */
	public static DoublePoint centerOf(ArrayList circles) {
		if(circles == null) {
			return null;
		} else {
			ArrayList intersections = allCircleIntersections(circles);
			switch (intersections.size()) {
				case 4:
					return minDistanceMidpoint(intersections);
				case 6:
					return minPerimeterCentroid(intersections);
				default:
					return null;
			}
		}
	}

	public static DoublePoint midpoint(DoublePoint first, DoublePoint second) {
		return new DoublePoint((first.x + second.x) / 2.0D, (first.y + second.y) / 2.0D);
	}

	public static DoublePoint centroid(DoublePoint first, DoublePoint second, DoublePoint third) {
		return new DoublePoint((first.x + second.x + third.x) / 3.0D, (first.y + second.y + third.y) / 3.0D);
	}

	public static double distance(DoublePoint first, DoublePoint second) {
		return Math.sqrt((first.x - second.x) * (first.x - second.x) + (first.y - second.y) * (first.y - second.y));
	}

	/**
	 * Returns the point opposite corner in the parallelogram spanned by first and second; corner
	 * (0,0) with (1,0) and (0,1) gives (1,1).
	 */
	public static DoublePoint parallelogramFourth(DoublePoint corner, DoublePoint first, DoublePoint second) {
		return new DoublePoint(first.x + second.x - corner.x, first.y + second.y - corner.y);
	}

	public static double perimeter(DoublePoint first, DoublePoint second, DoublePoint third) {
		return distance(first, second) + distance(second, third) + distance(third, first);
	}

	/**
	 * NaN fails both comparisons and so maps to 0.
	 */
	public static int sign(double value) {
		return value > 0.0D?1:(value < 0.0D?-1:0);
	}
}
