/*
 * Spring MVC calls preHandle before the controller and afterCompletion once the request finishes.
 * In between, the thread holds a user ID in EmotionMetaObjectHandler.UserContextHolder for the
 * audit-field handler. preHandle takes the first non-blank of these: the X-User-Id header, the sub
 * claim of a Bearer token, the X-Username header, the userId parameter, and finally a generated
 * guest ID. It returns true in every case, so it never blocks a request, and any failure stores
 * "system" instead. afterCompletion removes the value, so a pooled thread carries no user into its
 * next request.
 */
package com.sysatix.common.interceptor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysatix.common.handler.EmotionMetaObjectHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 用户上下文拦截器
 * 
 * 用于在HTTP请求处理过程中设置用户上下文信息
 * 为自动填充处理器提供用户信息
 * 请求结束后自动清理上下文
 */
@Component
public class UserContextInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(UserContextInterceptor.class);

    /**
     * 用户ID请求头名称
     */
    private static final String USER_ID_HEADER = "X-User-Id";

    /**
     * 用户名请求头名称
     */
    private static final String USERNAME_HEADER = "X-Username";

    /**
     * Authorization请求头名称
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * 解析JWT载荷用的JSON解析器
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 请求处理前执行
     * 设置用户上下文信息
     * 
     * @param request HTTP请求
     * @param response HTTP响应
     * @param handler 处理器
     * @return 是否继续处理请求
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        try {
            // 尝试从请求头获取用户ID
            String userId = request.getHeader(USER_ID_HEADER);
            
            // 如果请求头中没有用户ID，尝试从其他方式获取
            if (!StringUtils.hasText(userId)) {
                // hasText treats null, empty and whitespace-only values as missing, so a blank
                // header moves on to the other sources.
                userId = extractUserIdFromRequest(request);
            }
            
            // 如果仍然没有用户ID，生成访客用户ID
            if (!StringUtils.hasText(userId)) {
                // Reached when no header, token or parameter names a user, so some ID is always
                // set before the handler runs.
                userId = generateGuestUserId(request);
            }
            
            // 设置用户上下文
            EmotionMetaObjectHandler.UserContextHolder.setCurrentUserId(userId);
            
            log.debug("设置用户上下文: userId={}, requestUri={}", userId, request.getRequestURI());
            
        } catch (Exception e) {
            log.warn("设置用户上下文失败，使用默认值: {}", e.getMessage());
            // Falling back to "system" keeps the request going with a defined user even when
            // extraction throws.
            EmotionMetaObjectHandler.UserContextHolder.setCurrentUserId("system");
        }
        
        return true; // 继续处理请求
    }

    /**
     * 请求处理完成后执行
     * 清理用户上下文信息，防止内存泄漏
     * 
     * @param request HTTP请求
     * @param response HTTP响应
     * @param handler 处理器
     * @param ex 异常信息（如果有）
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        try {
            // Spring calls this after completion even when the handler threw, as long as preHandle
            // returned true, so the holder is emptied on both paths.
            EmotionMetaObjectHandler.UserContextHolder.clear();
            log.debug("清除用户上下文: requestUri={}", request.getRequestURI());
        } catch (Exception e) {
            log.warn("清除用户上下文失败: {}", e.getMessage());
        }
    }

    /**
     * 从请求中提取用户ID
     * 支持多种方式：Authorization头、自定义头、参数
     * 
     * @param request HTTP请求
     * @return 用户ID
     */
    private String extractUserIdFromRequest(HttpServletRequest request) {
        try {
            // 方式1：从Authorization头中提取JWT Token
            String authHeader = request.getHeader(AUTHORIZATION_HEADER);
            if (StringUtils.hasText(authHeader) && authHeader.startsWith("Bearer ")) {
                // 7 is the length of "Bearer " including the space, so only the token remains; the
                // prefix check is case-sensitive.
                String token = authHeader.substring(7);
                String userIdFromToken = extractUserIdFromToken(token);
                // A token that yields no sub falls through to the username header and the request
                // parameter.
                if (StringUtils.hasText(userIdFromToken)) {
                    return userIdFromToken;
                }
            }
            
            // 方式2：从自定义用户名头中提取
            String username = request.getHeader(USERNAME_HEADER);
            if (StringUtils.hasText(username)) {
                // The username is stored as the user ID exactly as sent.
                return username;
            }
            
            // 方式3：从请求参数中提取
            String userId = request.getParameter("userId");
            // getParameter reads the query string or, for form posts, the form body.
            if (StringUtils.hasText(userId)) {
                return userId;
            }
            
            return null;
        } catch (Exception e) {
            log.debug("从请求中提取用户ID失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 从JWT Token中提取用户ID
     * 
     * base64url解码Token的载荷（第二段），取标准声明sub；不校验签名，该值仅用于审计字段
     * 
     * @param token JWT Token
     * @return 用户ID（不是JWT或没有sub时为null）
     */
    private String extractUserIdFromToken(String token) {
        try {
            // The split uses a literal dot, so a token without one makes index 1 throw and the
            // method return null; Java's URL decoder accepts payloads without padding.
            byte[] payload = Base64.getUrlDecoder().decode(token.split("\\.")[1]);
            // path gives a missing node when sub is absent, and asText(null) turns that into null.
            return OBJECT_MAPPER.readTree(payload).path("sub").asText(null);
        } catch (Exception e) {
            log.debug("解析JWT token失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 生成访客用户ID
     * 对于未认证的请求，生成一个基于请求信息的访客ID
     * 
     * @param request HTTP请求
     * @return 访客用户ID
     */
    private String generateGuestUserId(HttpServletRequest request) {
        try {
            // 方式1：使用会话ID
            String sessionId = request.getSession(false) != null ? 
                    request.getSession().getId() : null;
            // getSession(false) checks for an existing session without creating one; for example,
            // session ID ABC gives guest_session_ABC.
            if (StringUtils.hasText(sessionId)) {
                return "guest_session_" + sessionId;
            }
            
            // 方式2：使用客户端IP地址
            String clientIp = getClientIpAddress(request);
            String userAgent = request.getHeader("User-Agent");
            
            if (StringUtils.hasText(clientIp)) {
                // The same address and User-Agent always hash to the same guest ID; a null
                // User-Agent is appended as the text "null".
                return "guest_" + Math.abs((clientIp + userAgent).hashCode());
            }
            
            // 方式3：使用当前时间戳生成访客ID
            return "guest_" + System.currentTimeMillis();
            
        } catch (Exception e) {
            log.debug("生成访客用户ID失败: {}", e.getMessage());
            // A timestamp ID is unique per millisecond but never recurs, so each failed request
            // gets its own guest.
            return "guest_" + System.currentTimeMillis();
        }
    }

    /**
     * 获取客户端IP地址
     * 
     * @param request HTTP请求
     * @return 客户端IP地址
     */
    private String getClientIpAddress(HttpServletRequest request) {
        try {
            String xForwardedFor = request.getHeader("X-Forwarded-For");
            if (StringUtils.hasText(xForwardedFor) && !"unknown".equalsIgnoreCase(xForwardedFor)) {
                // 取第一个IP地址
                return xForwardedFor.split(",")[0].trim();
            }
            
            // Headers are checked in a fixed order, and the first usable one wins.
            String xRealIp = request.getHeader("X-Real-IP");
            if (StringUtils.hasText(xRealIp) && !"unknown".equalsIgnoreCase(xRealIp)) {
                return xRealIp;
            }
            
            String proxyClientIp = request.getHeader("Proxy-Client-IP");
            if (StringUtils.hasText(proxyClientIp) && !"unknown".equalsIgnoreCase(proxyClientIp)) {
                return proxyClientIp;
            }
            
            String wlProxyClientIp = request.getHeader("WL-Proxy-Client-IP");
            if (StringUtils.hasText(wlProxyClientIp) && !"unknown".equalsIgnoreCase(wlProxyClientIp)) {
                return wlProxyClientIp;
            }
            
            // The address of the direct peer, used when no forwarding header is usable.
            return request.getRemoteAddr();
        } catch (Exception e) {
            log.debug("获取客户端IP地址失败: {}", e.getMessage());
            // This value isn't blank, so generateGuestUserId still takes its address-based branch.
            return "unknown";
        }
    }
}
