package com.sysatix.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.sysatix.common.config.SnowflakeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class SnowflakeIdGeneratorTest {

    private static long machineIdOf(long id) {
        return (id >> 12) & 1023;
    }

    @Test
    void idsFromManyThreadsAreDistinctIncreasingAndCarryTheMachineId() throws Exception {
        SnowflakeIdGenerator generator = new SnowflakeIdGenerator(5);
        Set<Long> all = ConcurrentHashMap.newKeySet();
        List<Thread> threads = new ArrayList<>();
        List<AssertionError> failures = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            Thread thread = new Thread(() -> {
                long last = -1;
                for (int i = 0; i < 20000; i++) {
                    long id = Long.parseLong(generator.nextIdAsString());
                    if (id <= last || machineIdOf(id) != 5 || !all.add(id)) {
                        synchronized (failures) {
                            failures.add(new AssertionError("错误的ID: " + id + " 上一个: " + last));
                        }
                        return;
                    }
                    last = id;
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertThat(failures).isEmpty();
        assertThat(all).hasSize(80000);
    }

    @Test
    void configTakesTheSettingModulo1024() {
        new ApplicationContextRunner()
                .withUserConfiguration(SnowflakeConfig.class)
                .withPropertyValues("snowflake.machine-id=1025")
                .run(context -> {
                    String id = context.getBean(SnowflakeIdGenerator.class).nextIdAsString();
                    assertThat(machineIdOf(Long.parseLong(id))).isEqualTo(1);
                });
    }
}
