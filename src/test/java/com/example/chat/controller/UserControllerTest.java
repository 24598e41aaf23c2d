/*
 * Checks the /get/getadvertisement endpoint, called over HTTP on a random port, and
 * UserController.main, called directly. The expected result comes from filesMap, which reads
 * files/welcome.txt and files/notice.txt from disk so that the test follows any edit to their
 * text. Both paths parse the JSON they get back with Hutool and compare it to that map.
 */
package com.example.chat.controller;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.json.JSONUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * The files endpoint and UserController.main, reading the shipped Script.json from the project
 * root, which is the working directory under Maven.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class UserControllerTest {

    @Autowired
    private TestRestTemplate rest;

    /**
     * Keys are the relative paths exactly as Script.json is expected to list them, and values are
     * each file's full current text.
     */
    private static Map<String, Object> filesMap() throws Exception {
        return Map.of("files/welcome.txt", Files.readString(Path.of("files/welcome.txt")),
                "files/notice.txt", Files.readString(Path.of("files/notice.txt")));
    }

    @Test
    void endpointMapsEachListedFileToItsText() throws Exception {
        Map<String, Object> answer =
                JSONUtil.parseObj(rest.getForObject("/get/getadvertisement?key=Files", String.class));
        // The entries must match exactly, so a missing, extra or differently keyed file fails the
        // test.
        assertThat(answer).containsExactlyInAnyOrderEntriesOf(filesMap());
    }

    @Test
    void endpointAnswersAnEmptyMapForAKeyThatScriptJsonLacks() {
        // The raw body is compared as a string, so any added whitespace in the serialized empty
        // map would fail this test.
        assertThat(rest.getForObject("/get/getadvertisement?key=Missing", String.class)).isEqualTo("{}");
    }

    @Test
    void mainPrintsTheMapForFiles() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            UserController.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops the trailing newline so the last element is the map line itself, and only
        // that last line is parsed, which lets main print other lines before it.
        String[] lines = printed.toString(StandardCharsets.UTF_8).trim().split("\n");
        Map<String, Object> map = JSONUtil.parseObj(lines[lines.length - 1]);
        assertThat(map).containsExactlyInAnyOrderEntriesOf(filesMap());
    }
}
