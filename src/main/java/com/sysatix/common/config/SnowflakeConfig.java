/*
 * Builds the SnowflakeIdGenerator bean with a machine ID in the range 0 to 1023. getMachineId
 * tries its sources in a fixed order: first the configured value, then a value from the network
 * hardware or local IP address, then the current time. It stops at the first source that yields a
 * value. getMachineIdFromMac reports failure by throwing, and that hands control to the time-based
 * fallback.
 */
package com.sysatix.common.config;

import com.sysatix.common.util.SnowflakeIdGenerator;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 雪花算法配置类
 * 
 * 根据部署环境配置雪花算法的机器ID
 * 支持多种ID生成策略，确保分布式环境下的唯一性
 */
@Configuration
public class SnowflakeConfig {

    private static final Logger log = LoggerFactory.getLogger(SnowflakeConfig.class);

    /**
     * 从配置文件中读取机器ID
     * 如果没有配置，则尝试从MAC地址或系统时间戳生成
     */
    @Value("${snowflake.machine-id:#{null}}")
    private Long configuredMachineId;

    /**
     * 创建雪花算法生成器Bean
     * 
     * @return SnowflakeIdGenerator实例
     */
    @Bean
    public SnowflakeIdGenerator snowflakeIdGenerator() {
        // Computed once when the bean is created, so the ID stays fixed for the life of this
        // generator.
        long machineId = getMachineId();
        log.info("雪花算法配置完成，使用机器ID: {}", machineId);
        return new SnowflakeIdGenerator(machineId);
    }

    /**
     * 获取机器ID
     * 优先级：配置文件 > MAC地址 > 系统时间戳
     * 
     * @return 机器ID (0-1023)
     */
    private long getMachineId() {
        // 1. 优先使用配置文件中的机器ID
        if (configuredMachineId != null) {
            // The remainder keeps the value in range; for example, a configured 1500 becomes 1500
            // % 1024 = 476.
            long machineId = configuredMachineId % 1024L;
            log.info("使用配置文件中的机器ID: {} (原始值: {})", machineId, configuredMachineId);
            return machineId;
        }

        // 2. 尝试从MAC地址生成
        try {
            // Any exception from the MAC and IP lookup, including the RuntimeException thrown
            // below, falls through to the clock-based value.
            long machineId = getMachineIdFromMac();
            log.info("使用MAC地址生成的机器ID: {}", machineId);
            return machineId;
        } catch (Exception e) {
            log.warn("无法从MAC地址生成机器ID: {}", e.getMessage());
        }

        // 3. 使用当前时间的毫秒数生成
        long machineId = System.currentTimeMillis() % 1024L;
        // The value depends on the startup instant; for example, a clock reading of 1000000 ms
        // gives 1000000 % 1024 = 576.
        log.info("使用系统时间戳生成的机器ID: {}", machineId);
        return machineId;
    }

    /**
     * 从MAC地址生成机器ID
     * 
     * @return 机器ID
     * @throws Exception 如果无法获取MAC地址
     */
    private long getMachineIdFromMac() throws Exception {
        // Interfaces are visited in the order the platform enumerates them, and the first
        // qualifying one decides the ID.
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            
            // 跳过回环接口和虚拟接口
            if (networkInterface.isLoopback() || networkInterface.isVirtual()) {
                continue;
            }
            
            // 跳过未启用的接口
            if (!networkInterface.isUp()) {
                continue;
            }
            
            byte[] mac = networkInterface.getHardwareAddress();
            // getHardwareAddress returns null for interfaces without one, so those are skipped
            // along with addresses shorter than six bytes.
            if (mac != null && mac.length >= 6) {
                // 使用MAC地址的最后两个字节生成机器ID
                long machineId = ((mac[mac.length - 2] & 0xFF) << 8) | (mac[mac.length - 1] & 0xFF);
                // The last two bytes are masked to unsigned and joined into 16 bits; for example,
                // bytes 0x12 and 0x34 give 0x1234 = 4660, and 4660 % 1024 = 564.
                return machineId % 1024L;
            }
        }
        
        // 如果无法从MAC地址获取，尝试从IP地址获取
        InetAddress localHost = InetAddress.getLocalHost();
        byte[] address = localHost.getAddress();
        
        if (address.length >= 4) {
            long machineId = ((address[address.length - 2] & 0xFF) << 8) | (address[address.length - 1] & 0xFF);
            return machineId % 1024L;
        }
        
        // Reached only when the local address has fewer than four bytes; getMachineId catches this
        // and uses the clock.
        throw new RuntimeException("无法获取网络接口信息生成机器ID");
    }
}
