/*
 * Computes summary statistics over double, byte and int arrays into a Histogram. Each summarize
 * overload calls computeStdDev, which runs computeVariance, computeMean and computeSum and so
 * fills sum, mean, variance and stdDev. It then calls computeMax and computeMin. Bytes are read as
 * unsigned values from 0 to 255. Only the int version adds percentiles, and it sorts the caller's
 * array in place. Only the byte and int max methods count non-zero values.
 */
package com.zentario.desktop.cmdstats;

import java.util.Arrays;

public class HistogramUtil {
	/**
	 * Population statistics for one array. Fields that the chosen summarize overload does not
	 * compute stay 0.
	 */
	public static class Histogram {
		public int count;
		public int nonZeroCount;
		public double max;
		public double min;
		public double sum; 
		public double mean;
		public double percentile90;
		
		public double median;
		public double variance;
		public double stdDev;
		
		public void reset( ) {
			max = 0;
			min = 0;
			count = 0;
			nonZeroCount = 0;
			
			sum = 0;
			mean = 0;
			percentile90 = 0;
			
			median = 0;
			variance = 0;
			stdDev = 0;
		}
		@Override
		public String toString() {
			return String.format( "pct50=%.2f, pct90=%.2f, avg=%.2f, max=%.2f, min=%.2f, stddev=%.2f, sum=%.2f, variance=%.2f, count=%d", median, percentile90, mean, max, min, stdDev, sum, variance, count );
		}
	}
	/**
	 * Demo run on 1 to 9, which should print count 9, max 9, min 1, sum 45, mean 5, variance 60/9
	 * ≈ 6.67 and stdDev ≈ 2.58.
	 */
	public static void main( String[] args ) {
		double[ ] vals;
		double max, min, sum, mean, variance, stdDev;
		int count;
		
		vals = new double[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		Histogram stat = summarize( vals );
		max = stat.max; min = stat.min;
		sum = stat.sum;
		mean = stat.mean;
		variance = stat.variance;
		stdDev = stat.stdDev;
		count = stat.count;
		System.out.println( "计数：" + count );
		System.out.println( "最大值：" + max );
		System.out.println( "最小值：" + min );
		System.out.println( "求和：" + sum );
		System.out.println( "求平均：" + mean );
		System.out.println( "方差：" + variance );
		System.out.println( "标准差：" + stdDev );
	}
	/**
	 * Builds a fresh Histogram, so no reset is needed. median, percentile90 and nonZeroCount are
	 * left at 0.
	 */
	public static Histogram summarize( double[ ] vals ) {
		Histogram stat = new Histogram( );
		computeStdDev( vals, stat );
		computeMax( vals, stat );
		computeMin( vals, stat );
		stat.count = vals.length;
		return stat;
	}
	/**
	 * Resets the caller's Histogram first, so values from an earlier run do not linger.
	 * Percentiles are not computed for bytes.
	 */
	public static Histogram summarize( byte[ ] vals, Histogram stat ) {
		stat.reset( );
		computeStdDev( vals, stat );
		computeMax( vals, stat );
		computeMin( vals, stat );
		stat.count = vals.length;
		return stat;
	}
	public static Histogram summarize( int[ ] vals, Histogram stat ) {
		stat.reset( );
		computeStdDev( vals, stat );
		computeMax( vals, stat );
		computeMin( vals, stat );
		// Percentiles run last because they sort vals in place. The earlier steps do not depend on
		// order, but the caller gets the array back sorted.
		computePercentiles( vals, stat );
		stat.count = vals.length;
		return stat;
	}
	private static void computePercentiles( int[ ] vals, Histogram stat ) {
		// The indices use integer division. With 9 values, percentile90 is vals[8] and median is
		// vals[4], giving 9 and 5 for 1 to 9. An empty array throws ArrayIndexOutOfBoundsException
		// here.
		Arrays.sort( vals );
		stat.percentile90 = vals[ vals.length * 9 / 10 ];
		stat.median = vals[ vals.length * 5 / 10 ];
	}
	public static double computeMax( double[ ] vals, Histogram stat ) {
		// Null or empty input returns -1 and leaves stat unchanged.
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		int N = vals.length;
		double max = vals[ 0 ];
		for ( int i = 0; i < N; i++ ) {
			if ( max < vals[ i ] ) {

				max = vals[ i ];
			}
		}
		stat.max = max;
		return max;
	}
	public static double computeMax( byte[ ] vals, Histogram stat ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		int N = vals.length;
		// max starts from the signed first byte, but the loop also visits index 0 as unsigned. A
		// first byte of -1 therefore still ends as 255.
		int max = vals[ 0 ];
		int nonZero = 0;
		for ( int i = 0; i < N; i++ ) {
			int u = ( vals[ i ] & 0xFF );
			if ( max < u ) {
				max = u;
			}
			if ( u != 0 ) {
				nonZero++;
			}
		}
		stat.max = max;
		stat.nonZeroCount = nonZero;
		return max;
	}
	public static double computeMax( int[ ] vals, Histogram stat ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		int N = vals.length;
		int max = vals[ 0 ];
		int nonZero = 0;
		for ( int i = 0; i < N; i++ ) {
			int u = vals[ i ];
			if ( max < u ) {
				max = u;
			}
			if( u != 0 ) {
				nonZero++;
			}
		}
		stat.max = max;
		stat.nonZeroCount = nonZero;
		return max;
	}
	public static double computeMin( double[ ] vals, Histogram stat ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		int N = vals.length;
		double min = vals[ 0 ];

		for ( int i = 0; i < N; i++ ) {
			if ( min > vals[ i ] ) {
				min = vals[ i ];
			}
		}
		stat.min = min;
		return min;
	}
	public static double computeMin( byte[ ] vals, Histogram stat ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		int N = vals.length;
		int min = vals[ 0 ] & 0xFF;
		for ( int i = 0; i < N; i++ ) {
			if ( min > ( vals[ i ] & 0xFF ) ) {
				min = vals[ i ] & 0xFF;
			}
		}
		stat.min = min;
		return min;
	}
	public static double computeMin( int[ ] vals, Histogram stat ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		int N = vals.length;
		int min = vals[ 0 ];
		for ( int i = 0; i < N; i++ ) {
			if ( min > vals[ i ] ) {
				min = vals[ i ];
			}
		}
		stat.min = min;
		return min;
	}
	public static double computeSum( double[ ] vals, Histogram stat ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		double sum = 0;
		for ( double d : vals ) {
			sum += d;
		}
		stat.sum = sum;
		return sum;
	}
	public static double computeSum( byte[ ] vals, Histogram stat ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		double sum = 0;
		for ( byte d : vals ) {
			// Masking with 0xFF adds each byte as 0 to 255, so a byte of -1 contributes 255.
			sum += ( d & 0xFF );
		}
		stat.sum = sum;
		return sum;
	}
	public static double computeSum( int[ ] vals, Histogram stat ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		double sum = 0;
		for ( int d : vals ) {
			sum += d;
		}
		stat.sum = sum;
		return sum;
	}
	/**
	 * Returns -1 for null and 0 for an empty array.
	 */
	public static int countValues( double[ ] vals ) {
		if ( vals == null ) {
			return -1;
		}
		return vals.length;
	}
	public static int countValues( byte[ ] vals ) {
		if ( vals == null ) {
			return -1;
		}
		return vals.length;
	}
	public static int countValues( int[ ] vals ) {
		if ( vals == null ) {
			return -1;
		}
		return vals.length;
	}
	public static double computeMean( double[ ] vals, Histogram stat ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		int N = vals.length;
		double sum = computeSum( vals, stat );
		double mean = sum / N;
		stat.mean = mean;
		return mean;
	}
	public static double computeMean( byte[ ] vals, Histogram stat ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		int N = vals.length;
		double sum = computeSum( vals, stat );
		double mean = sum / N;
		stat.mean = mean;
		return mean;
	}
	public static double computeMean( int[ ] vals, Histogram stat ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		int N = vals.length;
		double sum = computeSum( vals, stat );
		double mean = sum / N;
		stat.mean = mean;
		return mean;
	}
	public static double sumOfSquares( double[ ] vals ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		int N = vals.length;
		double sumOfSquares = 0;
		for ( int i = 0; i < N; i++ ) {
			sumOfSquares += vals[ i ] * vals[ i ];
		}
		return sumOfSquares;
	}
	public static double sumOfSquares( byte[ ] vals ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		int N = vals.length;
		double sumOfSquares = 0;
		for ( int i = 0; i < N; i++ ) {
			sumOfSquares += ( vals[ i ] & 0xFF ) * ( vals[ i ] & 0xFF );
		}
		return sumOfSquares;
	}
	public static double sumOfSquares( int[ ] vals ) {
		if ( vals == null || vals.length == 0 ) {
			return -1;
		}
		int N = vals.length;
		double sumOfSquares = 0;
		for ( int i = 0; i < N; i++ ) {
			// Widening to long keeps the product from overflowing int. 50000 squared is 2.5e9,
			// which is above Integer.MAX_VALUE.
			sumOfSquares += ( long ) vals[ i ] * vals[ i ];
		}
		return sumOfSquares;
	}
	public static double computeVariance( double[ ] vals, Histogram stat ) {

		int N = HistogramUtil.countValues( vals );
		double sumOfSquares = HistogramUtil.sumOfSquares( vals );
		double x = HistogramUtil.computeMean( vals, stat );
		// Population variance, computed as the sum of squares minus N times the mean squared, all
		// over N. For 1 to 9 this is (285 - 9*25)/9 ≈ 6.67.
		double variance = ( sumOfSquares - N * x * x ) / N;
		stat.variance = variance;
		return variance;
	}
	public static double computeVariance( byte[ ] vals, Histogram stat ) {

		int N = HistogramUtil.countValues( vals );
		double sumOfSquares = HistogramUtil.sumOfSquares( vals );
		double x = HistogramUtil.computeMean( vals, stat );
		double variance = ( sumOfSquares - N * x * x ) / N;
		stat.variance = variance;
		return variance;
	}
	public static double computeVariance( int[ ] vals, Histogram stat ) {

		int N = HistogramUtil.countValues( vals );
		double sumOfSquares = HistogramUtil.sumOfSquares( vals );
		double x = HistogramUtil.computeMean( vals, stat );
		double variance = ( sumOfSquares - N * x * x ) / N;
		stat.variance = variance;
		return variance;
	}
	public static double computeStdDev( double[ ] vals, Histogram stat ) {
		// Math.abs keeps a tiny negative variance from floating-point cancellation out of sqrt,
		// which would otherwise give NaN.
		double stdDev = Math.sqrt( Math.abs( computeVariance( vals, stat ) ) );
		stat.stdDev = stdDev;
		return stdDev;
	}
	public static double computeStdDev( byte[ ] vals, Histogram stat ) {
		double stdDev = Math.sqrt( Math.abs( computeVariance( vals, stat ) ) );
		stat.stdDev = stdDev;
		return stdDev;
	}
	public static double computeStdDev( int[ ] vals, Histogram stat ) {
		double stdDev = Math.sqrt( Math.abs( computeVariance( vals, stat ) ) );
		stat.stdDev = stdDev;
		return stdDev;
	}
}
