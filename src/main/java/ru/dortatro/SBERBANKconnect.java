/*
 * Accepts card-terminal jobs as JSON, keeps each job's status as a JSON string in a local SQLite
 * table keyed by uuid, and runs the job's commands on a background thread. A POST to "requests"
 * parses the body, inserts a "wait" row and starts a thread. That thread connects to the pinpad at
 * the given ip and port, runs each command in order, collects the returned TLV tags and overwrites
 * the row with "ready" or an error. Any other HTTP method with "requests" reads the row back by
 * uuid, so callers poll for the outcome. The static context and dbHelper are set in onCreate,
 * which must run before any static method is used.
 */
package ru.dortatro;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import device.Pinpad;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import tlv.TlvItem;

import ttk.commands.Cancel;
import ttk.commands.Payment;
import ttk.commands.Refund;
import ttk.commands.Service;

public class SBERBANKconnect extends Application {
    /**
     * Static copy of the application context, filled in onCreate and used by sendBroadcastMessage
     * to reach LocalBroadcastManager.
     */
    private static Context context;
    /**
     * Shared by all static db methods and by every worker thread; it stays null until onCreate has
     * run.
     */
    private static DBHelper dbHelper;
    public final static String LOGS_MESSAGE = "Default log";
    /**
     * Action string is the class name with "LogsBroadcast" appended, so receivers must register
     * for "ru.dortatro.SBERBANKconnectLogsBroadcast" and read the text under the LOGS_MESSAGE
     * extra key.
     */
    public final static String ACTION_LOGS_MESSAGE = SBERBANKconnect.class.getName() + "LogsBroadcast";

    static private void sendBroadcastMessage(String message) {
        // Empty messages are dropped. A null message would throw here, because isEmpty is called
        // on it.
        if (!message.isEmpty()) {
            LocalBroadcastManager.getInstance(SBERBANKconnect.getAppContext()).sendBroadcast(
                    new Intent(ACTION_LOGS_MESSAGE)
                            .putExtra(LOGS_MESSAGE, message)
            );
        }
    }

    public void onCreate() {
        super.onCreate();
        SBERBANKconnect.context = getApplicationContext();
        dbHelper = new DBHelper(this);
    }

    public static Context getAppContext() {
        return SBERBANKconnect.context;
    }

    /**
     * For a POST to "requests", returns a JSON object holding the uuid, or "" when parsing,
     * inserting or reading the request array fails. For another method with "requests", returns
     * the stored data string. Every other combination returns "".
     */
    public static String SBERBANKWork(String httpMethod, String method, String jsonStr) {
        if ("POST".equals(httpMethod)) {
            // Необходимо проанализировать переданное значение method. Этот метод создает задание для ПП.
            if ("requests".equals(method)) {
                JSONObject jsonObject = new JSONObject();
                String uuid;
                String m_ip;
                Integer m_port;

                // разбираем json
                try {
                    jsonObject = new JSONObject(jsonStr);
                    uuid = jsonObject.getString("uuid");
                    m_ip = jsonObject.optString("ip", "0.0.0.0");
                    m_port = jsonObject.optInt("port", 8888);
                } catch (Exception e) {
                    sendBroadcastMessage("Не смогли разобрать JSON. "+e.getMessage());
                    return "";
                }

                // Формируем задание для ПП. Задание формируем по uuid.
                Long new_id = dbInsert(uuid,"{\"results\":[{\"error\":{\"code\": 0,\"description\":\"NoErrors\"},\"status\":\"wait\"}]}");
                // insert yields -1 on failure. The uuid column is unique, so a repeated uuid fails
                // here, and the existing row is left as it was.
                if (-1 == new_id) {
                    sendBroadcastMessage("Невозможно добавить задание. Скорее всего задание с указанным UUID уже было добавлено.");
                    return ""; // Ни чего не отвечаем.
                }
                // запускаем обработку.

                JSONArray requests;
                try {
                    // optJSONArray gives null when the field is missing or is not an array. The
                    // row already exists, so it is rewritten with code 998 to leave a final status
                    // instead of "wait".
                    if (jsonObject.optJSONArray("request") == null) {
                        sendBroadcastMessage("Ошибка. Отсутствует поле request в запросе.");
                        dbUpdate(uuid, "{\"results\":[{\"error\":{\"code\":998,\"description\":\"Поле request в запросе должно быть массивом\"},\"status\":\"error\"}]}");
                        return "";
                    }
                    requests = jsonObject.getJSONArray("request");
                } catch (Exception e) {
                    sendBroadcastMessage("Ошибка. Отсутствует поле request в запросе.");
                    dbUpdate(uuid, "{\"results\":[{\"error\":{\"code\":997,\"description\":\"Отсутствует поле request в запросе\"},\"status\":\"error\"}]}");
                    return "";

                }

                // The Runnable captures uuid, m_ip, m_port and requests, each assigned only once.
                // Everything below runs after SBERBANKWork has already returned.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Создаем подключение к ПП.
                            device.Pinpad s = new Pinpad(m_ip, m_port);
                            // If the constructor or connect throws, the outer catch records code
                            // 994. disconnect is then skipped, because the finally belongs only to
                            // the inner try.
                            s.connect();

                            try {
                                // Тут должен происходить перебор всех заданий.
                                JSONArray lastResults = new JSONArray(); // последние результаты.
                                Boolean isError = false;
                                // Each element must itself be an array with the command name at
                                // index 0, e.g. ["Payment", 1000] or ["Cancel", 1000,
                                // "123456789012"]. Index 1 is read with getInt.
                                for (int RequestIndex = 0; RequestIndex < requests.length(); RequestIndex++) {
                                    try {
                                        JSONArray jsonRequest = requests.getJSONArray(RequestIndex); // Получаем очередной запрос из заданий.
                                        JSONObject lastJsonObject = new JSONObject();

                                        // Отправляем запрос.
                                        switch (jsonRequest.getString(0)) {
                                            case "FullReport":
                                                // Every TLV item becomes a name/value pair in one
                                                // object per command. If two items share a name, put
                                                // overwrites the earlier value, so the last one
                                                // wins.
                                                for (TlvItem item : new Service(s, Service.CommandType.TTK_OPERATION_FULL_REPORT).run().tagContainer) {
                                                    lastJsonObject.put(item.getName(), item.getValueString());
                                                }
                                                lastResults.put(lastJsonObject);
                                                break;
                                            case "BriefReport":
                                                for (TlvItem item : new Service(s, Service.CommandType.TTK_OPERATION_BRIEF_REPORT).run().tagContainer) {
                                                    lastJsonObject.put(item.getName(), item.getValueString());
                                                }
                                                lastResults.put(lastJsonObject);
                                                break;
                                            case "Totals":
                                                for (TlvItem item : new Service(s, Service.CommandType.TTK_OPERATION_TOTALS).run().tagContainer) {
                                                    lastJsonObject.put(item.getName(), item.getValueString());
                                                }
                                                lastResults.put(lastJsonObject);
                                                break;
                                            case "Ping":
                                                for (TlvItem item : new Service(s, Service.CommandType.TTK_OPERATION_TEST_HOST).run().tagContainer) {
                                                    lastJsonObject.put(item.getName(), item.getValueString());
                                                }
                                                lastResults.put(lastJsonObject);
                                                break;
                                            case "Payment":
                                                for (TlvItem item : new Payment(s, jsonRequest.getInt(1)).run().tagContainer) {
                                                    lastJsonObject.put(item.getName(), item.getValueString());
                                                }
                                                lastResults.put(lastJsonObject);
                                                break;
                                            case "Cancel":
                                                Cancel cancel = new Cancel(s, jsonRequest.getInt(1));
                                                // The RRN is set only when index 2 is present and
                                                // non-empty, and it is passed as the UTF-8 bytes of
                                                // that string.
                                                if (!(jsonRequest.optString(2,"").isEmpty())) cancel.setRrn(jsonRequest.getString(2).getBytes(StandardCharsets.UTF_8));
                                                for (TlvItem item : cancel.run().tagContainer) {
                                                    lastJsonObject.put(item.getName(), item.getValueString());
                                                }
                                                lastResults.put(lastJsonObject);
                                                break;
                                            case "Refund":
                                                Refund refund = new Refund(s, jsonRequest.getInt(1));
                                                if (!(jsonRequest.optString(2,"").isEmpty())) refund.setRrn(jsonRequest.getString(2).getBytes(StandardCharsets.UTF_8));
                                                for (TlvItem item : refund.run().tagContainer) {
                                                    lastJsonObject.put(item.getName(), item.getValueString());
                                                }
                                                lastResults.put(lastJsonObject);
                                                break;
                                            // An unknown command does not stop the loop. A plain
                                            // string is added where other commands add an object,
                                            // so the result array can mix both kinds.
                                            default:
                                                sendBroadcastMessage("Команда не распознана: "+jsonRequest.getString(0)+"\n");
                                                lastResults.put("Команда не распознана: "+jsonRequest.getString(0));
                                        }
                                    } catch (Exception e) {
                                        // The first failing command ends the loop, and later
                                        // commands are not sent. The index is zero-based: if the
                                        // third request throws, the text reads "Ошибка задания №2"
                                        // and result holds the two earlier entries.
                                        String error_string;
                                        error_string = "Ошибка задания №" + String.valueOf(RequestIndex) + ": " + e.getMessage();
                                        sendBroadcastMessage(error_string+"\n");
                                        // JSONObject.quote turns the message into an escaped JSON
                                        // string literal. lastResults.toString() is spliced in as
                                        // raw JSON.
                                        dbUpdate(uuid, "{\"results\":[{\"error\":{\"code\":996,\"description\":" + JSONObject.quote(error_string) + "},\"status\":\"error\",\"result\":" + lastResults.toString() + "}]}");
                                        isError = true;
                                        break;
                                    }
                                }
                                // This guard keeps the success write from overwriting the 996 row
                                // written in the loop's catch.
                                if (!isError) {
                                    dbUpdate(uuid, "{\"results\":[{\"error\":{\"code\":0,\"description\":\"\"},\"status\":\"ready\",\"result\":" + lastResults.toString() + "}]}");
                                }
                            } catch (Exception e) {
                                // Catches failures outside the per-command catch. The full stack
                                // trace is broadcast, and the row gets code 994 without partial
                                // results.
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                e.printStackTrace(pw);
                                sendBroadcastMessage(sw.toString());
                                dbUpdate(uuid, "{\"results\":[{\"error\":{\"code\":994,\"description\":" + JSONObject.quote("Ошибка при работе: "+e.getMessage()) + "},\"status\":\"error\"}]}");
                            } finally {
                                // Runs after the loop whether it succeeded or failed, but only
                                // once connect has succeeded.
                                s.disconnect();
                            }

                        } catch (Exception e) {
                            // Also catches anything thrown by disconnect in the finally above. In
                            // that case a row already marked ready or 996 is overwritten with 994.
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            sendBroadcastMessage(sw.toString());
                            dbUpdate(uuid, "{\"results\":[{\"error\":{\"code\":994,\"description\":" + JSONObject.quote("Ошибка при работе: "+e.getMessage()) + "},\"status\":\"error\"}]}");
                        }
                    }
                });
                // The thread starts and the method returns at once, so the caller only learns the
                // outcome by polling with a non-POST request.
                thread.start();


                // For uuid abc the reply is {"uuid": "abc"}, quoted and escaped by
                // JSONObject.quote.
                return "{\"uuid\": " + JSONObject.quote(uuid) + "}";
            }
        } else {
            // Any method other than "POST", including null, lands here. jsonStr is used directly
            // as the uuid, not parsed as JSON.
            if ("requests".equals(method)) {
                return dbRead(jsonStr);
            }
        }
        return "";
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row, for instance on a duplicate uuid.
     */
    public static Long dbInsert(String uuid, String jsonStr) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("uuid", uuid);
        cv.put("data", jsonStr);

        return db.insert("queue", null, cv);
    }

    public static void dbUpdate(String uuid, String jsonStr) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("data", jsonStr);

        // Only the row with a matching uuid changes. When no row matches, nothing happens and the
        // affected count is ignored.
        db.update("queue", cv, "uuid = ?", new String[] {uuid});
    }

    /**
     * Returns the stored data string, or "" when no row has this uuid.
     */
    public static String dbRead(String uuid) {
        String rewStr = "";
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Читаем из таблицы одну строку

        Cursor c = db.query(
                "queue",
                new String[] {"data"},
                "uuid = ?",
                new String[] {uuid},
                null,
                null,
                null,
                "1");

        // The query is limited to one row, and uuid is unique, so at most one match exists anyway.
        if (c.moveToFirst()) {
            rewStr = c.getString(c.getColumnIndex("data"));
        }
        c.close();

        return rewStr;
    }



    /**
     * Inner class tied to an application instance, which is why it is created in the instance
     * onCreate rather than statically. It opens the database "SBERBANKQueue" at version 1.
     */
    class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, "SBERBANKQueue", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The unique constraint on uuid is what makes dbInsert return -1 for a repeated job,
            // which SBERBANKWork relies on to reject duplicates.
            db.execSQL("create table queue ("
                    + "id integer primary key autoincrement,"
                    + "uuid text unique,"
                    + "data text"
                    + ");");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
