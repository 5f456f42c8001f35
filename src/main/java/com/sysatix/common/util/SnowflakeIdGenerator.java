package com.sysatix.common.util;

/**
 * 雪花算法ID生成器
 * 
 * 64位ID结构：符号位(1) + 时间戳毫秒差(41) + 机器ID(10) + 序列号(12)
 * 线程安全；时钟回拨时拒绝生成，避免ID重复
 */
public class SnowflakeIdGenerator {

    /**
     * 起始时间戳（2024-01-01 00:00:00 UTC）
     */
    private static final long EPOCH = 1704067200000L;

    private static final long MACHINE_ID_BITS = 10L;

    private static final long SEQUENCE_BITS = 12L;

    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private final long machineId;

    private long sequence = 0L;

    private long lastTimestamp = -1L;

    /**
     * 构造雪花算法生成器
     * 
     * @param machineId 机器ID (0-1023)
     */
    public SnowflakeIdGenerator(long machineId) {
        this.machineId = machineId;
    }

    /**
     * 生成下一个ID（十进制字符串）
     * 
     * @return ID字符串
     */
    public String nextIdAsString() {
        return String.valueOf(nextId());
    }

    /**
     * 生成下一个ID
     * 
     * @return ID
     */
    private synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        if (timestamp < lastTimestamp) {
            throw new IllegalStateException("时钟回拨，拒绝生成ID，回拨毫秒数: " + (lastTimestamp - timestamp));
        }
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // 当前毫秒内序列号用尽，等待下一毫秒
            if (sequence == 0) {
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return ((timestamp - EPOCH) << (MACHINE_ID_BITS + SEQUENCE_BITS))
                | (machineId << SEQUENCE_BITS)
                | sequence;
    }
}
