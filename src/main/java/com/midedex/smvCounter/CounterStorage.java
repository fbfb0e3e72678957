/*
 * Keeps a counter record as pretty-printed JSON in app.json under the app's files directory and,
 * on each update, resets it, hands it on for upload, or leaves it alone. update reads the file
 * through readModel into SmvDataModel, then picks a path from the stored totals and
 * CounterChecker. readModel, createModel and update share the cached dataModel field. Every write
 * goes through formatJson and writeFile, which replace the whole file.
 */
package com.midedex.smvCounter;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.midedex.smvCounter.smvModel.SmvDataModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CounterStorage {
    /**
     * Last model parsed or built; it is kept when a later parse fails, so readModel can return
     * stale data instead of null.
     */
    private SmvDataModel dataModel = null;
    private Gson gson = new Gson();
    private CounterChecker checker = new CounterChecker();

    /**
     * Appends a newline after each line, so a trailing newline is always present when any line was
     * read; an empty stream yields an empty string.
     */
    private String readStream(InputStream inputStream) throws Exception {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        while (true) {
            String line = bufferedReader.readLine();
            if (line != null) {
                sb.append(line).append("\n");
            } else {
                return sb.toString();
            }
        }
    }

    private void initialize(Context context, String id_key) {
        writeFile(getFile(context), formatJson(gson.toJson(createModel(id_key))));
    }

    /**
     * Builds a record with blank strings, total 0, limit 20000000 and one session of count 0 with
     * no elements.
     */
    private SmvDataModel createModel(String id_key) {
        ArrayList<SmvDataModel.Element> elements = new ArrayList<>();
        List<SmvDataModel.Session> sessions = new ArrayList<>();
        SmvDataModel model = new SmvDataModel(
                id_key,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                0L,
                20000000L, //initial limit
                sessions);
        // Session is an inner class, so it can only be created after the model it belongs to.
        SmvDataModel.Session session = model.new Session();
        session.setSession_data(0L);

        sessions.add(session);
        session.setElements(elements);
        model.setSessions(sessions);
        this.dataModel = model;
        return model;
    }

    /**
     * A null model resets without consulting the checker; a total of 0 or a last-session count of
     * 0 resets only if checker.isAllowed; any other model uploads only if allowed. When not
     * allowed, nothing is written or sent.
     */
    void update(Context context, String countUrl, String id_key, String checkUrl) {
        DataUploader dataUploader = new DataUploader(context);
        SmvDataModel smvDataModel = readModel(context);
        if (smvDataModel != null) {
            List<SmvDataModel.Session> sessions = smvDataModel.getSessions();
            // Only the last session is examined; the list must be non-empty, which createModel and
            // clearData both ensure.
            SmvDataModel.Session session = sessions.get(sessions.size() - 1);
            // Example: total 5000 with last session 0 takes this branch, and initialize replaces
            // the record with total 0, discarding the 5000.
            if (smvDataModel.getTotal_data().longValue() == 0 || session.getSession_data().longValue() == 0) {
                if (checker.isAllowed(context)) {
                    initialize(context, id_key);
                    dataUploader.fetchLimits(checkUrl);
                    return;
                }
                return;
            } else {
                if (checker.isAllowed(context)) {
                    SessionRestorer sessionRestorer = new SessionRestorer(context);
                    sessionRestorer.restoreTotals();
                    dataUploader.uploadData(countUrl, id_key);
                    return;
                }
                return;

            }
        } else {
            initialize(context, id_key);
            dataUploader.fetchLimits(checkUrl);
        }
    }

    /**
     * Any read or parse error is printed and swallowed, and the cached model is returned instead.
     */
    public SmvDataModel readModel(Context context) {
        try {
            this.dataModel = gson.fromJson(readFileText(context), SmvDataModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.dataModel;
    }

    File getFile(Context context) {
        return new File(context.getFilesDir(), "app.json");
    }

    /**
     * Throws when app.json does not exist; readModel catches this, putValue catches it too.
     */
    public String readFileText(Context context) throws Exception {
        File file = getFile(context);
        FileInputStream fileInputStream = new FileInputStream(file);
        String result = readStream(fileInputStream);
        fileInputStream.close();
        return result;
    }

    /**
     * Input must parse to a JSON object or getAsJsonObject throws; the output keeps null fields
     * and does not escape characters such as < or =.
     */
    String formatJson(String jsonString) {
        JsonObject jsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.serializeNulls();
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();
        return gson.toJson(jsonObject);
    }

    /**
     * Edits one top-level key through org.json and rewrites the file; a read or parse failure is
     * printed and leaves the file unchanged.
     */
    void putValue(Context context, String key, Long value) {
        File file = getFile(context);
        try {
            String jsonString = readFileText(context);
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonObject.put(key, value);
            writeFile(file, formatJson(jsonObject.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps identity_key, total_data and limit_data, blanks the string fields and replaces all
     * sessions with one empty session; needs readModel to return a non-null model.
     */
    void clearData(Context context) {
        File file = getFile(context);
        SmvDataModel myDataModel = readModel(context);
        ArrayList<SmvDataModel.Element> elements = new ArrayList<>();
        List<SmvDataModel.Session> sessions = new ArrayList<>();
        SmvDataModel.Session session = myDataModel.new Session();
        session.setSession_data(0L);
        session.setElements(elements);
        sessions.add(session);
        myDataModel.setSessions(sessions);
        myDataModel.setSession_data("");
        myDataModel.setContent_video("");
        myDataModel.setContent_tv("");
        myDataModel.setContent_radio("");
        myDataModel.setImage_total_data("");
        myDataModel.setVideo_total_data("");
        myDataModel.setRadio_total_data("");
        writeFile(file, formatJson(gson.toJson(myDataModel)));
    }

    /**
     * Deletes and recreates the file before writing; IO errors are printed rather than thrown, so
     * a failed write can leave the file missing or partial.
     */
    public void writeFile(File file, String jsonContent) {
        file.delete();
        BufferedWriter writer = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(file);
            writer = new BufferedWriter(fw);
            writer.write(jsonContent);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
