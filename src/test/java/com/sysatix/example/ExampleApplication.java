package com.sysatix.example;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.time.LocalDateTime;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例调用服务：扫描com.sysatix以获得公共模块的Bean，使用H2内存数据库
 */
@SpringBootApplication(scanBasePackages = "com.sysatix")
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Autowired
    private NoteMapper noteMapper;

    @PostMapping("/notes")
    public Note create(@RequestBody Note note) {
        noteMapper.insert(note);
        return noteMapper.selectById(note.id);
    }

    @PutMapping("/notes/{id}")
    public Note update(@PathVariable("id") String id, @RequestBody Note body) {
        Note note = new Note();
        note.id = id;
        note.content = body.content;
        noteMapper.updateById(note);
        return noteMapper.selectById(id);
    }

    @Mapper
    public interface NoteMapper extends BaseMapper<Note> {
    }

    /**
     * 示例实体：审计字段由EmotionMetaObjectHandler自动填充
     */
    @TableName("note")
    public static class Note {
        @TableId(type = IdType.INPUT)
        public String id;
        public String content;
        @TableField(fill = FieldFill.INSERT)
        public LocalDateTime createTime;
        @TableField(fill = FieldFill.INSERT_UPDATE)
        public LocalDateTime updateTime;
        @TableField(fill = FieldFill.INSERT)
        public String createBy;
        @TableField(fill = FieldFill.INSERT_UPDATE)
        public String updateBy;
        @TableField(fill = FieldFill.INSERT)
        public Integer isDeleted;
    }
}
