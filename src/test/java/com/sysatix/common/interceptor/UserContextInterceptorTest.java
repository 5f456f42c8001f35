package com.sysatix.common.interceptor;

import static org.assertj.core.api.Assertions.assertThat;

import com.sysatix.common.handler.EmotionMetaObjectHandler.UserContextHolder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class UserContextInterceptorTest {

    private final UserContextInterceptor interceptor = new UserContextInterceptor();

    @AfterEach
    void clear() {
        UserContextHolder.clear();
    }

    private String userOf(MockHttpServletRequest request) throws Exception {
        interceptor.preHandle(request, new MockHttpServletResponse(), null);
        return UserContextHolder.getCurrentUserId();
    }

    @Test
    void sourcesAreTriedInOrder() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-User-Id", "alice");
        request.addHeader("X-Username", "bob");
        assertThat(userOf(request)).isEqualTo("alice");

        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"sub\":\"dave\"}".getBytes(StandardCharsets.UTF_8));
        request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer eyJhbGciOiJIUzI1NiJ9." + payload + ".sig");
        request.addHeader("X-Username", "bob");
        assertThat(userOf(request)).isEqualTo("dave");

        request = new MockHttpServletRequest();
        request.addHeader("X-User-Id", "");
        request.addHeader("Authorization", "Bearer not-a-jwt");
        request.addHeader("X-Username", "bob");
        request.setParameter("userId", "carol");
        assertThat(userOf(request)).isEqualTo("bob");

        request = new MockHttpServletRequest();
        request.addHeader("X-User-Id", "");
        request.setParameter("userId", "carol");
        assertThat(userOf(request)).isEqualTo("carol");

        request = new MockHttpServletRequest();
        String sessionId = request.getSession(true).getId();
        assertThat(userOf(request)).isEqualTo("guest_session_" + sessionId);

        assertThat(userOf(new MockHttpServletRequest())).matches("guest_\\d+");
    }
}
