package com.example.chat.controller;

import cn.hutool.core.io.file.FileReader;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/get")
public class UserController {

    @RequestMapping("/getadvertisement")
    public String getfileByKey(String key) {
        //获取当前的路径
        String projectPath = System.getProperty("user.dir");
        System.out.println("当前工作目录" + projectPath);
        // Script.json is read from the working directory on every call, so edits apply without a
        // restart.
        String projectPathScript = projectPath + "\\Script.json";

        FileReader fileManage = new FileReader(projectPathScript);
        String json = fileManage.readString();
        JSONObject jsonObject = JSONUtil.parseObj(json);

        JSONArray filesArray = jsonObject.getJSONArray(key);

        Map<String, String> map = new HashMap<>();

        // Each entry is a path relative to the working directory, joined with a backslash. The
        // result maps each entry to its file text, and a repeated entry yields one key. A key that
        // is missing or not in Script.json has no array, and yields an empty map.
        for (int i = 0; filesArray != null && i < filesArray.size(); i++) {
            String filePath = projectPath + "\\" + filesArray.getStr(i);
            FileReader fileReader = new FileReader(filePath);
            String fileContent = fileReader.readString();
            map.put(filesArray.getStr(i),fileContent);
        }
        return JSONUtil.toJsonStr(map);
    }

    public static void main(String[] args) {
        UserController userController = new UserController();
        System.out.println(userController.getfileByKey("Files"));
    }


}
