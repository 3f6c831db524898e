/*
 * Measures how long each command spends between processing stages and periodically logs latency
 * statistics. addCommand opens a record with RECEIVED and CREATE times, the record methods add
 * later stages found by command index, and ackUpTo marks records up to an index with a
 * CONSUMER_ACK step. After an ack, once reportIntervalMs has passed since the last report, the
 * acked records are summarized into one histogram per stage, logged and dropped from the front of
 * the record list. Lookup by position assumes records are added in consecutive command index
 * order. Methods touching the record list are synchronized on the instance.
 */
package com.zentario.desktop.profiler.checkpoint;

import com.zentario.desktop.cmdstats.HistogramUtil;
import com.zentario.desktop.cmdstats.HistogramUtil.Histogram;
import com.zentario.desktop.util.StackList;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.consumer.CloudConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdStepProfiler {
    private static final Logger log = LoggerFactory.getLogger(CmdStepProfiler.class);

    StackList<CmdRecord> cmdRecords;
    /**
     * One histogram per CommandStage, indexed by ordinal; slot 0 holds total time per command. All
     * are refilled on each report.
     */
    Histogram[] stepStats;
    int reportIntervalMs = 5000;
    long lastReportTime;

    public CmdStepProfiler() {
        cmdRecords = new StackList<CmdRecord>();

        int len = CommandStage.values().length;
        stepStats = new Histogram[len];
        for (int i = 0; i < len; i++) {
            stepStats[i] = new Histogram();
        }

        lastReportTime = System.currentTimeMillis();
    }

    public synchronized void recordStep(Command command, CommandStage step, long now) {
        CmdRecord record = findRecord(command.getIndex());
        if (record != null) {
            // User id 0 marks a step not tied to a consumer; a command without a record (never
            // added or already reported) is ignored.
            record.addStep(0, step, now);
        }
    }

    public void recordStepNow(Command command, CommandStage step) {
        recordStep(command, step, System.currentTimeMillis());
    }

    public void recordConsumerStep(CloudConsumer consumer, long cmdIndex, CommandStage step) {
        recordConsumerStepInternal(consumer, cmdIndex, step, System.currentTimeMillis());
    }

    public void recordConsumerStepAt(CloudConsumer consumer, long cmdIndex, CommandStage step, long now) {
        recordConsumerStepInternal(consumer, cmdIndex, step, now);
    }

    protected synchronized void recordConsumerStepInternal(CloudConsumer consumer, long cmdIndex, CommandStage step, long now) {
        CmdRecord record = findRecord(cmdIndex);
        if (record != null) {
            record.addStep(consumer.getUserId(), step, now);
        }
    }

    public synchronized void addCommand(Command command, long createTime) {
        CmdRecord cmdRecord = new CmdRecord(command.getIndex());
        // RECEIVED takes the supplied time while CREATE takes the command's own creation time, so
        // both origins appear in the step timeline.
        cmdRecord.addStep(0, CommandStage.RECEIVED, createTime);
        cmdRecord.addStep(0, CommandStage.CREATE, command.getCreateTime());
        cmdRecords.add(cmdRecord);
    }

    private CmdRecord findRecord(long cmdIndex) {
        if (cmdRecords.isEmpty()) {
            return null;
        }
        long startIndex = cmdRecords.get(0).cmdIndex;
        long endIndex = cmdRecords.get(cmdRecords.size() - 1).cmdIndex;
        if (cmdIndex < startIndex) {
            return null;
        } else if (cmdIndex > endIndex) {
            return null;
        } else {
            // records are expected in consecutive cmd index order
            CmdRecord cmdRecord = cmdRecords.get((int) (cmdIndex - startIndex));
            if (cmdRecord.cmdIndex != cmdIndex) {
                return null;
            } else {
                return cmdRecord;
            }
        }
    }

    /**
     * Position in cmdRecords of the last record already acked, so a later ack scan starts after
     * it; reset to -1 when acked records are dropped.
     */
    private int ackedIndex = -1;
    private long ackedCmdTime = -1;

    public void ackUpTo(CloudConsumer consumer, long maxAckedCmdIndex) {
        ackUpToAt(consumer, maxAckedCmdIndex, System.currentTimeMillis());
    }

    protected synchronized void ackUpToAt(CloudConsumer consumer, long maxAckedCmdIndex, long now) {
        int firstAckIndex = ackedIndex + 1;
        int lastAckIndex = -1;
        CmdRecord cmdRecord;
        // Scans forward from the first unacked position until a record beyond maxAckedCmdIndex;
        // for records 10 to 14 with nothing acked and a max of 12, positions 0 to 2 are acked and
        // lastAckIndex becomes 2.
        for (int i = firstAckIndex; i < cmdRecords.size(); i++) {
            cmdRecord = cmdRecords.get(i);
            if (cmdRecord.cmdIndex > maxAckedCmdIndex) {
                break;
            }
            // acked
            if (!cmdRecord.acked) {
                // The ack is recorded with the consumer's user id only once per record, even if
                // several acks cover it.
                recordConsumerStepInternal(consumer, cmdRecord.cmdIndex, CommandStage.CONSUMER_ACK, now);
                cmdRecord.acked = true;
            }
            lastAckIndex = i;
        }

        // When no record was in range, state is left untouched and no report is attempted.
        if (firstAckIndex == -1 || lastAckIndex == -1) {
            return;
        }

        ackedIndex = lastAckIndex;
        ackedCmdTime = maxAckedCmdIndex;

        // The interval is measured with the wall clock, not the supplied time, so reports follow
        // real elapsed time.
        if (System.currentTimeMillis() - lastReportTime > reportIntervalMs) {
            reportStats(lastAckIndex + 1);
            lastReportTime = System.currentTimeMillis();

            // clear acked cmds
            cmdRecords.removeRange(0, lastAckIndex + 1);
            ackedIndex = -1;

            if (cmdRecords.size() > 100) {
                log.info("unack cmd size: " + cmdRecords.size());
            }
        }
    }

    private void reportStats(int endIndex) {
        CommandStage[] steps = CommandStage.values();
        int[][] deltas = new int[steps.length][endIndex];
        CmdRecord cmdRecord;
        StepRecord now = null;
        StepRecord before = null;
        int delta;
        int totalDelta = 0;
        for (int i = 0; i < endIndex; i++) {
            cmdRecord = cmdRecords.get(i);
            // Sorting by stage ordinal puts steps in stage order; the later loop that lists slow
            // records relies on this order.
            Collections.sort(cmdRecord.steps);
            before = cmdRecord.steps.get(0);
            now = cmdRecord.steps.get(cmdRecord.steps.size() - 1);
            // Total is last stage time minus first; with steps at 1000, 1004 and 1010 the total is
            // 10 and the later stages get deltas 4 and 6. A stage a record never reached stays 0
            // in its column.
            totalDelta = (int) (now.time - before.time);
            deltas[0][i] = totalDelta;
            for (int j = 1; j < cmdRecord.steps.size(); j++) {
                now = cmdRecord.steps.get(j);
                delta = (int) (now.time - before.time);
                deltas[now.step.ordinal()][i] = delta;
                before = now;
            }
        }

        for (int i = 0; i < deltas.length; i++) {
            HistogramUtil.summarize(deltas[i], stepStats[i]);
        }

        // Details are logged only when the slowest command took at least 100 ms in total, since
        // times come from millisecond clocks.
        if (stepStats[0].max < 100) {
            return;
        }

        log.info("----------------------------------------");
        String msg = String.format("statist cmds: %d, pct90: %.0fms, avg: %.2fms, max: %.2fms",
                endIndex, stepStats[0].percentile90, stepStats[0].mean, stepStats[0].max);

        log.info(msg);
        for (int i = 0; i < deltas.length; i++) {
            if (i == 0) {
                if (stepStats[0].max == 0) {
                    break;
                }
                log.info("total: " + stepStats[i]);
            } else if (stepStats[i].max > 0) {
                String stepName = steps[i].name();
                // Tab counts pad stage names of different lengths so the histogram columns line up
                // in the log.
                if (stepName.length() <= 8) {
                    log.info("step: {}\t\t\t: {}", stepName, stepStats[i]);
                } else if (stepName.length() <= 12) {
                    log.info("step: {}\t\t: {}", stepName, stepStats[i]);
                } else if (stepName.length() < 17) {
                    log.info("step: {}\t: {}", stepName, stepStats[i]);
                } else {
                    log.info("step: {}: {}", stepName, stepStats[i]);
                }
            }
        }

        int outputCount = 0;
        log.info("10 record over pct90:");
        // Lists at most ten records whose total exceeds the 90th percentile, in list order rather
        // than slowest first.
        for (int i = 0; i < endIndex; i++) {
            cmdRecord = cmdRecords.get(i);
            before = cmdRecord.steps.get(0);
            now = cmdRecord.steps.get(cmdRecord.steps.size() - 1);
            totalDelta = (int) (now.time - before.time);
            if (totalDelta > stepStats[0].percentile90) {
                log.info("cmd: {}, time: {} , steps: {}", cmdRecord.cmdIndex, totalDelta, formatSteps(cmdRecord.steps));
                outputCount++;
                if (outputCount >= 10) {
                    break;
                }
            }
        }
    }

    private String formatSteps(List<StepRecord> steps) {
        StringBuilder sb = new StringBuilder();
        // The first step is printed with its absolute time, later ones as the gap from the
        // previous step, giving for example "[{step=X, time=1000}, {Y=4}]".
        sb.append("[").append(steps.get(0)).append(", ");

        StepRecord now;
        StepRecord before;
        for (int i = 1; i < steps.size(); i++) {
            before = steps.get(i - 1);
            now = steps.get(i);
            sb.append(now.formatDelta(before));
            if (i < steps.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    public static class StepRecord implements Comparable {
        private int userId;
        private CommandStage step;
        private long time;

        public StepRecord(int userId, CommandStage step, long time) {
            this.userId = userId;
            this.step = step;
            this.time = time;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("{");
            sb.append("step=").append(step);
            sb.append(", time=").append(time);
            sb.append('}');
            return sb.toString();
        }

        public String formatDelta(StepRecord before) {
            final StringBuilder sb = new StringBuilder("{");
            sb.append("").append(step);
            sb.append("=").append(this.time - before.time);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Orders only by stage ordinal; time and user id are ignored, so two records of one stage
         * compare equal.
         */
        public int compareStep(StepRecord step2) {
            return this.step.ordinal() - step2.step.ordinal();
        }

        @Override
        public int compareTo(Object o) {
            return compareStep((StepRecord) o);
        }
    }

    public static class CmdRecord {
        private long cmdIndex;
        private List<StepRecord> steps;
        public boolean acked;

        public CmdRecord(long cmdIndex) {
            this.cmdIndex = cmdIndex;
            this.steps = new ArrayList<StepRecord>();
        }

        public void addStep(int userId, CommandStage step, long time) {
            // Each stage appears at most once per command: a later time replaces the stored time
            // and user id, while an earlier or equal time is ignored.
            for (int i = steps.size() - 1; i >= 0; i--) {
                StepRecord stepRecord = steps.get(i);
                if (stepRecord.step == step) {
                    if (stepRecord.time < time) {
                        stepRecord.time = time;
                        stepRecord.userId = userId;
                    }
                    return;
                }
            }
            steps.add(new StepRecord(userId, step, time));
        }
    }
}
