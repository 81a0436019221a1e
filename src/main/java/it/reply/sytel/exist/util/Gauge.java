package it.reply.sytel.exist.util;

import java.util.Date;

/**
 * <p>
 * This object records sample and maintains statistics about the samples, such as
 * the minimum and maximum value, and computes the average values.
 *
 */
public class Gauge {

  /** Holds the value of the last sample added to the gauge. */
  private long lastValue;
  /** The number of samples measured. */
  private long numOfSamples;
  /** The total sum of the samples, used to compute the average. */
  private long totalSum;
  /** The minimum value measured. */
  private long min;
  /** The timestamp of the minimum value measured. */
  private Date minTimestamp;
  /** The maximum value measured. */
  private long max;
  /** The timestamp of the maximum value measured. */
  private Date maxTimestamp;
  /** The total number of values remembered in historical window. */
  private int historySize;
  /** The maximum number of values remembered in historical window. */
  private int historyLength;
  /** The position index of current historical value. */
  private int historyIndex;
  /** The window of historical samples to compute the historical average. */
  private long[] history;
  /** The total sum of the historical values, used to compute the historical average. */
  private long historySum;
  
  /**
   * Construct a Gauge.
   */
  public Gauge(int historyLength) {
    // historyLength must be at least 1: a negative length throws here, and zero makes the first
    // counted sample index an empty array.
    this.historyLength = historyLength;
    this.historySize = 0;
    this.history = new long[historyLength];
  }
  
  /**
   * Get the most recent sampled value of the gauge.
   */
  public long getLastValue() { return lastValue; }
  
  /**
   * Get the maximum measured value so far.
   */
  public long getMax() { return max; }
  
  /**
   * Get the timestamp of the maximum measured value so far.
   */
  public Date getMaxTimestamp() { return maxTimestamp; }
  
  /**
   * Get the minimum measured value so far.
   */
  public long getMin() { return min; }
  
  /**
   * Get the timestamp of the minimum measured value so far.
   */
  public Date getMinTimestamp() { return minTimestamp; }
  
  /**
   * Get the average of all measured samples so far.
   */
  public double getAverage() { return numOfSamples > 0 ? (double)totalSum / (double)numOfSamples : 0.0; }

  /**
   * Get the average of the last ones measured samples so far.
   */
  public double getHistoryAverage() { return historySize > 0 ? (double)historySum / (double)historySize : 0.0; }
  
  /**
   * Set a new sample value in the gauge.
   * @param value The value of the new sample.
   * @param considerInStatistics <code>true</code> if the value
   *    must be considered in the average values, or <code>false</code>
   *    if it should be only recorded as last value.
   */
  public synchronized void setValue(long value, boolean considerInStatistics) {
    this.lastValue = value;
    if (considerInStatistics) {
      // The first counted sample seeds both min and max, so getMin and getMax return 0 and the
      // timestamps are null until then.
      if (numOfSamples == 0) {
        min = max = value;
        minTimestamp = maxTimestamp = new Date();
      }
      else {
        // Strict comparisons keep the timestamp of the first occurrence when an equal extreme is
        // seen again.
        if (value < min) {
          min = value;
          minTimestamp = new Date();
        }
        if (value > max) {
          max = value;
          maxTimestamp = new Date();
        }
      }
      // The all-time sum is a long and wraps silently on overflow.
      totalSum += value;
      ++numOfSamples;
      updateHistory(value);
    }
  }

  /**
   * Ring buffer over the last historyLength counted samples. With length 3 and samples 1, 2, 3, 4,
   * the 4 overwrites the 1: historySum becomes 9, the history average 3.0, and historyIndex 1.
   */
  private void updateHistory(long value) {
    if (this.historySize < historyLength) {
      this.history[historyIndex] = value;
      ++historySize;
      historySum += value;
    }
    else {
      historySum -= history[historyIndex];
      history[historyIndex] = value;
      historySum += value;
    }
    historyIndex = (historyIndex + 1) % historyLength;
  }

}
