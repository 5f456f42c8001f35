/*
 * MyBatis-Plus calls insertFill before inserts and updateFill before updates, and this handler
 * writes audit fields onto the entity through its MetaObject. On insert it assigns a Snowflake
 * string ID when id is null or empty. It also stamps createTime and updateTime with one shared
 * timestamp, records the current user in createBy and updateBy, and sets isDeleted to 0. On update
 * it refreshes only updateTime and updateBy. The user comes from a per-thread value in the nested
 * UserContextHolder, which UserContextInterceptor sets at request start and clears at the end,
 * with "system" used when nothing is found. Each fill method catches and logs its own exceptions,
 * so a failed fill does not abort the write.
 */
package com.sysatix.common.handler;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.sysatix.common.util.SnowflakeIdGenerator;

import java.time.LocalDateTime;

import org.apache.ibatis.reflection.MetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * MyBatis-Plus自动填充处理器
 * 
 * 统一处理表中的公共字段：id、create_time、update_time、create_by、update_by
 */
@Component
public class EmotionMetaObjectHandler implements MetaObjectHandler {

    private static final Logger log = LoggerFactory.getLogger(EmotionMetaObjectHandler.class);

    /**
     * 雪花算法ID生成器
     * 复用现有的雪花算法配置
     */
    @Autowired
    private SnowflakeIdGenerator snowflakeIdGenerator;

    /**
     * 插入时自动填充
     * 
     * 自动填充的字段：
     * 1. id - 雪花算法生成的主键
     * 2. createTime - 创建时间（当前时间）
     * 3. updateTime - 更新时间（当前时间）
     * 4. createBy - 创建人（当前用户）
     * 5. updateBy - 更新人（当前用户）
     * 6. isDeleted - 是否删除（默认为0）
     * 
     * @param metaObject 元对象
     */
    @Override
    public void insertFill(MetaObject metaObject) {
        try {
            // One timestamp is taken for the whole insert, so a new row's createTime and
            // updateTime are equal.
            LocalDateTime now = LocalDateTime.now();
            // getCurrentUserId falls back to "system" instead of returning null when no user is
            // found.
            String currentUserId = getCurrentUserId();
            
            // 自动填充主键ID（如果为空）
            fillPrimaryKey(metaObject);
            
            // 自动填充创建时间
            this.strictInsertFill(metaObject, "createTime", LocalDateTime.class, now);
            
            // 自动填充更新时间
            this.strictInsertFill(metaObject, "updateTime", LocalDateTime.class, now);
            
            // 自动填充创建人
            if (currentUserId != null) {
                // strictInsertFill fills only a field configured for insert fill with the given
                // type, and only while its current value is null, so a createBy set by the caller
                // is kept.
                this.strictInsertFill(metaObject, "createBy", String.class, currentUserId);
            }
            
            // 自动填充更新人
            if (currentUserId != null) {
                this.strictInsertFill(metaObject, "updateBy", String.class, currentUserId);
            }
            
            // 自动填充是否删除（默认为0）
            this.strictInsertFill(metaObject, "isDeleted", Integer.class, 0);
            
            // now appears twice because both time fields received the same value.
            log.debug("插入时自动填充完成: createTime={}, updateTime={}, createBy={}, updateBy={}", 
                     now, now, currentUserId, currentUserId);
        } catch (Exception e) {
            // The insert still proceeds, carrying whichever fields were filled before the
            // exception.
            log.warn("插入时自动填充失败，但不影响业务逻辑: {}", e.getMessage());
        }
    }

    /**
     * 更新时自动填充
     * 
     * 自动填充的字段：
     * 1. updateTime - 更新时间（当前时间）
     * 2. updateBy - 更新人（当前用户）
     * 
     * @param metaObject 元对象
     */
    @Override
    public void updateFill(MetaObject metaObject) {
        try {
            // Only the two update fields are touched; creation fields keep their stored values.
            LocalDateTime now = LocalDateTime.now();
            String currentUserId = getCurrentUserId();
            
            // 自动填充更新时间
            this.strictUpdateFill(metaObject, "updateTime", LocalDateTime.class, now);
            
            // 自动填充更新人
            if (currentUserId != null) {
                // As with insert, strict filling leaves a field alone if the entity already holds
                // a value for it.
                this.strictUpdateFill(metaObject, "updateBy", String.class, currentUserId);
            }
            
            log.debug("更新时自动填充完成: updateTime={}, updateBy={}", now, currentUserId);
        } catch (Exception e) {
            // Failures are logged at warn level, and the update statement still runs.
            log.warn("更新时自动填充失败，但不影响业务逻辑: {}", e.getMessage());
        }
    }

    /**
     * 填充主键ID
     * 如果ID为空，则使用雪花算法生成新的ID
     * 
     * @param metaObject 元对象
     */
    private void fillPrimaryKey(MetaObject metaObject) {
        try {
            // 检查是否有id字段
            if (metaObject.hasSetter("id")) {
                // hasSetter screens out entities with no id property, so getValue is only asked
                // for a property that exists.
                Object idValue = metaObject.getValue("id");
                
                // 如果ID为空，则生成新的ID
                if (idValue == null || (idValue instanceof String && ((String) idValue).isEmpty())) {
                    // An empty string counts as missing too; the new ID is written as a String
                    // through setFieldValByName.
                    String newId = snowflakeIdGenerator.nextIdAsString();
                    this.setFieldValByName("id", newId, metaObject);
                    log.debug("自动生成主键ID: {}", newId);
                }
            }
        } catch (Exception e) {
            // Catching here, not only in insertFill, lets the time, user and isDeleted fields
            // still be filled when ID generation fails.
            log.warn("主键ID自动填充失败，但不影响业务逻辑: {}", e.getMessage());
        }
    }

    /**
     * 获取当前用户ID
     * 
     * 优先级：
     * 1. 从用户上下文获取
     * 2. 从Spring Security上下文获取
     * 3. 使用默认值"system"（用于系统操作）
     * 
     * @return 当前用户ID
     */
    private String getCurrentUserId() {
        try {
            // 尝试从用户上下文获取用户ID
            String userId = getUserIdFromContext();
            // The first non-null source wins; an empty string from the holder counts as found,
            // because only null is checked.
            if (userId != null) {
                return userId;
            }
            
            // 尝试从Spring Security上下文获取用户ID
            userId = getUserIdFromSecurity();
            // getUserIdFromSecurity returns null, so control always reaches the "system" default
            // when the holder is empty.
            if (userId != null) {
                return userId;
            }
            
            // 默认使用system用户（用于系统自动操作）
            return "system";
        } catch (Exception e) {
            log.debug("获取当前用户ID失败: {}", e.getMessage());
            return "system";
        }
    }

    /**
     * 从用户上下文获取用户ID
     * 
     * @return 用户ID
     */
    private String getUserIdFromContext() {
        try {
            // 从ThreadLocal获取用户信息
            return UserContextHolder.getCurrentUserId();
        } catch (Exception e) {
            log.debug("从用户上下文获取用户ID失败: {}", e.getMessage());
            // Returning null lets getCurrentUserId move on to the next source instead of failing.
            return null;
        }
    }

    /**
     * 从Spring Security上下文获取用户ID
     * 
     * @return 用户ID（当前未实现，始终为null）
     */
    private String getUserIdFromSecurity() {
        return null;
    }

    /**
     * 用户上下文持有者
     * 简单的ThreadLocal实现，用于存储当前用户信息
     */
    public static class UserContextHolder {
        /**
         * Each thread sees only its own value, so requests served on different threads don't mix
         * users. A value stays attached to its thread until clear is called.
         */
        private static final ThreadLocal<String> USER_ID_HOLDER = new ThreadLocal<>();

        /**
         * 设置当前用户ID
         * 
         * @param userId 用户ID
         */
        public static void setCurrentUserId(String userId) {
            // Replaces any value already set on this thread.
            USER_ID_HOLDER.set(userId);
        }

        /**
         * 获取当前用户ID
         * 
         * @return 用户ID
         */
        public static String getCurrentUserId() {
            // Null when nothing was set on this thread, or after clear.
            return USER_ID_HOLDER.get();
        }

        /**
         * 清除当前用户信息
         * 通常在请求结束后调用
         */
        public static void clear() {
            // remove drops the entry, so the next get on this thread returns null.
            USER_ID_HOLDER.remove();
        }
    }
}
