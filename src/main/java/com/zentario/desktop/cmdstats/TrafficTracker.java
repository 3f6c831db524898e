/*
 * Keeps two rolling windows of long samples and averages each one. With three or more samples it
 * uses a trimmed mean that drops the values farthest from the mean.
 */
package com.zentario.desktop.cmdstats;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class TrafficTracker {

	private final int sampleLimit = 10;
	private final int historyLimit = 10;

	LinkedList<Long> firstSamples = new LinkedList< Long >();
	LinkedList<Long> secondSamples = new LinkedList<Long>();

	public TrafficTracker() {

	}

	public void addFirstSample(final long sample) {
		// The size check runs before the add, so a window grows to 11 samples and then stays at 11
		// as the oldest is dropped.
		if (firstSamples.size() > sampleLimit) {
			firstSamples.removeFirst();
		}
		firstSamples.add(sample);
	}

	public void addSecondSample(final long sample) {
		if (secondSamples.size() > sampleLimit) {
			secondSamples.removeFirst();
		}
		secondSamples.add(sample);
	}

	public long getFirstAverage() {
		return averageOf(firstSamples);
	}

	public long getSecondAverage() {
		return averageOf(secondSamples);
	}

	private long averageOf(LinkedList<Long> samples) {
		switch (samples.size()) {

			case 0:
				return 0;

			case 1:
				return samples.getFirst();

			case 2:
				// Long division truncates, so 3 and 4 average to 3.
				return (samples.getFirst() + samples.get(1)) / 2;

			default: {

				return trimmedMean(samples);
			}

		}
	}

	private long computeSecondTrimmed() {
		return (trimmedMean((this.secondSamples)));
	}

	private long computeFirstTrimmed() {
		return (trimmedMean(this.firstSamples));
	}

	// Averages the samples after dropping the outliers whose squared distance from the mean exceeds the variance.
	private long trimmedMean(
			LinkedList<Long> list) {

		long result = 0;
		double mean = 0;
		double std_deviation = 0;

		// Works on a copy, so sorting leaves the caller's window order intact.
		LinkedList<Long> clone = new LinkedList<Long>(list);
		int n = clone.size();

		for (int i = 0; i < n; i++) {
			result += clone.get(i);
		}

		// This is floating-point division. For 1, 5, 6 the sum is 12 and the mean is 4.0.
		mean = (double) result / n;

		for (int i = 0; i < n; i++) {
			std_deviation += (Math.pow(clone.get(i) - mean, 2));
		}

		// std_deviation now holds the mean squared deviation, which is on the same squared scale
		// as the test below.
		std_deviation = std_deviation / n;

		class trimming implements Comparator {

			private double mean = 0.0;

			trimming(double mean) {
				this.mean = mean;
			}

			public int compareDistance(Long a, Long b) {
				if (Math.pow(b - mean, 2) > Math.pow(a - mean, 2)) {
					return 1;
				} else if (Math.pow(b - mean, 2) < Math.pow(a - mean, 2)) {
					return -1;
				} else {
					return 0;
				}

			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareDistance((Long) o1, (Long) o2);
			}

		}

		// Sorts by descending squared distance from mean, so the farthest values come first.
		Collections.sort(clone, new trimming(mean));

		// Drops everything before the first value within range. The closest value never exceeds
		// the average squared distance, so at least one value always stays. For 1, 5, 6, the
		// distances 9, 4 and 1 are compared against 14/3, so only 1 is dropped.
		for (int i = 0; i < n; i++) {
			if (Math.pow(clone.get(i) - mean, 2) <= std_deviation) {
				clone.subList(0, i).clear();
				break;
			}
		}

		result = 0;
		for (int i = 0; i < clone.size(); i++) {
			result += clone.get(i);
		}

		// Long division, so 6 and 5 give 11 / 2 = 5.
		return (result / clone.size());

	}

	public static void main(String[] args) {

		LinkedList<Long> stats = new LinkedList<Long>();
		stats.add(1L);
		stats.add(5L);
		stats.add(6L);

		TrafficTracker ts = new TrafficTracker();

		// Prints 5.0, the trimmed mean of 1, 5 and 6.
		float result = ts.trimmedMean(stats);

		System.out.println("result : " + result);

	}

}
