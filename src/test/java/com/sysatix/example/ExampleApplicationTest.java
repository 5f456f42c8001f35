package com.sysatix.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysatix.common.handler.EmotionMetaObjectHandler.UserContextHolder;
import com.sysatix.example.ExampleApplication.Note;
import com.sysatix.example.ExampleApplication.NoteMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class ExampleApplicationTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private NoteMapper noteMapper;

    private Note call(MockHttpServletRequestBuilder request, String json) throws Exception {
        RequestBuilder built = request.contentType(MediaType.APPLICATION_JSON).content(json);
        String body = mockMvc.perform(built).andReturn().getResponse().getContentAsString();
        return objectMapper.readValue(body, Note.class);
    }

    @Test
    void insertAndUpdateAreFilledFromTheRequestUser() throws Exception {
        Note created = call(post("/notes").header("X-User-Id", "alice"), "{\"content\":\"a\"}");
        assertThat(created.id).containsOnlyDigits();
        assertThat(created.createBy).isEqualTo("alice");
        assertThat(created.updateBy).isEqualTo("alice");
        assertThat(created.isDeleted).isZero();
        assertThat(created.createTime).isNotNull().isEqualTo(created.updateTime);

        Note updated = call(put("/notes/" + created.id).header("X-Username", "bob"), "{\"content\":\"b\"}");
        assertThat(updated.content).isEqualTo("b");
        assertThat(updated.updateBy).isEqualTo("bob");
        assertThat(updated.createBy).isEqualTo("alice");
        assertThat(updated.updateTime).isAfter(created.updateTime);
        assertThat(UserContextHolder.getCurrentUserId()).isNull();
    }

    @Test
    void ownIdIsKeptAndInsertOutsideRequestIsSystem() throws Exception {
        assertThat(call(post("/notes"), "{\"id\":\"own-1\",\"content\":\"c\"}").id).isEqualTo("own-1");

        Note note = new Note();
        note.content = "d";
        noteMapper.insert(note);
        assertThat(noteMapper.selectById(note.id).createBy).isEqualTo("system");
    }
}
