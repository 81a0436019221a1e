package it.reply.sytel.exist.util;

/**
 * <p>
 * This object counts events (hints) in fixed sampling intervals and computes the throughput
 * of the last complete interval, the average over the last ones and the maximum one.
 * Throughputs are expressed in events per <code>unit</code> milliseconds.
 *
 */
public class Stats {

  /** The time unit of the throughput, in milliseconds (1000 gives events per second). */
  private float unit;
  /** The length of a sampling interval, in milliseconds. */
  private long interval;
  /** The events counted in each complete interval. */
  private Gauge samples;
  /** The number of intervals remembered. */
  private int historyLength;
  /** The start of the current interval. */
  private long intervalStart;
  /** The events counted so far in the current interval. */
  private long hints;

  /**
   * Construct a Stats.
   * @param unit The time unit of the throughput, in milliseconds.
   * @param interval The length of a sampling interval, in milliseconds.
   * @param historyLength The number of intervals considered in the history throughput.
   */
  public Stats(float unit, long interval, int historyLength) {
    this.unit = unit;
    this.interval = interval;
    this.samples = new Gauge(historyLength);
    this.historyLength = historyLength;
    this.intervalStart = System.currentTimeMillis();
  }

  /**
   * Count one event.
   */
  public synchronized void hint() {
    roll();
    hints++;
  }

  /**
   * Get the throughput of the last complete interval.
   */
  public synchronized float getThroughput() {
    roll();
    return scale(samples.getLastValue());
  }

  /**
   * Get the average throughput of the last intervals.
   */
  public synchronized float getHistoryThroughput() {
    roll();
    return scale(samples.getHistoryAverage());
  }

  /**
   * Get the maximum throughput of an interval so far.
   */
  public synchronized float getMaxThroughput() {
    roll();
    return scale(samples.getMax());
  }

  private float scale(double count) {
    return (float) (count * unit / interval);
  }

  /**
   * Closes the intervals ended since the last call: the first one with the events counted, the
   * following ones (at most a history's worth) with none.
   */
  private void roll() {
    long ended = (System.currentTimeMillis() - intervalStart) / interval;
    if (ended == 0) return;
    samples.setValue(hints, true);
    hints = 0;
    for (long i = 1; i < ended && i <= historyLength; i++)
      samples.setValue(0, true);
    intervalStart += ended * interval;
  }
}
