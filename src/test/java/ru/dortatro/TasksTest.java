package ru.dortatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.dortatro.sberbankttk.MyServiceTest.http;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import pinpad.PinpadStandIn;
import ru.dortatro.sberbankttk.MyService;
import ru.dortatro.sberbankttk.MyServiceTest;

/** Tasks posted to the web server and run on the pinpad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    private ServiceController<MyService> service;
    private PinpadStandIn pinpad;

    @Before
    public void start() throws Exception {
        service = MyServiceTest.startService();
        pinpad = new PinpadStandIn(8888, false);
    }

    @After
    public void stop() throws Exception {
        pinpad.close();
        service.destroy();
    }

    /** Posts a task and waits until its stored state is no longer "wait". */
    private static JSONObject run(String uuid, int port, String requests) throws Exception {
        // Built by string concatenation: uuid is not escaped and requests is inserted as raw JSON.
        String task = "{\"uuid\":\"" + uuid + "\",\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"request\":" + requests + "}";
        // A new task is answered with its uuid echoed in this exact spacing.
        assertEquals("{\"uuid\": \"" + uuid + "\"}", http("POST", "/requests", task));
        // At most 100 polls 100 ms apart, about ten seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            JSONObject result = new JSONObject(http("GET", "/requests/" + uuid, "")).getJSONArray("results").getJSONObject(0);
            if (!"wait".equals(result.getString("status"))) return result;
            Thread.sleep(100);
        }
        throw new AssertionError("task " + uuid + " still waits");
    }

    @Test
    public void aTaskRunsItsCommandsOnThePinpadAndIsReadBackByUuid() throws Exception {
        // Six commands give six result objects in the same order.
        JSONObject task = run("a1", 8888, "[[\"Payment\",1000],[\"Refund\",500],[\"FullReport\"],[\"BriefReport\"],[\"Totals\"],[\"Ping\"]]");
        assertEquals("ready", task.getString("status"));
        JSONArray results = task.getJSONArray("result");
        assertEquals(6, results.length());
        assertEquals("000000001000", results.getJSONObject(0).getString("TAG_TTK_SERVER_AMT"));
        assertEquals("000000000500", results.getJSONObject(1).getString("TAG_TTK_SERVER_AMT"));
        assertEquals("СЕРВИСНАЯ ОПЕРАЦИЯ 5", results.getJSONObject(2).getString("TAG_TTK_CHEQUE_IN_ASCII"));
        assertEquals("СЕРВИСНАЯ ОПЕРАЦИЯ 4", results.getJSONObject(5).getString("TAG_TTK_CHEQUE_IN_ASCII"));

        String rrn = results.getJSONObject(0).getString("TAG_TTK_SERVER_RRN");
        // The cancel reuses the first payment's RRN. received.get(6) assumes that task a1 left
        // exactly six messages before it.
        JSONObject cancel = run("a2", 8888, "[[\"Cancel\",1000,\"" + rrn + "\"]]");
        assertEquals("0", cancel.getJSONArray("result").getJSONObject(0).getString("TAG_TTK_ERROR_CODE"));
        assertEquals(rrn, PinpadStandIn.text(pinpad.received.get(6), PinpadStandIn.RRN));
    }

    @Test
    public void errorsAreStoredAsTheCodeWritesThem() throws Exception {
        // Port 1 has no pinpad listening, so the connection fails and the error is stored with
        // code 994.
        assertEquals(994, run("e1", 1, "[[\"Ping\"]]").getJSONObject("error").getInt("code"));

        // The second payment's amount is not a number, so the task stores code 996. The first
        // result is kept, the third payment never runs, and only one message reaches the pinpad.
        JSONObject failed = run("e2", 8888, "[[\"Payment\",700],[\"Payment\",\"not a number\"],[\"Payment\",1000]]");
        assertEquals(996, failed.getJSONObject("error").getInt("code"));
        assertEquals("000000000700", failed.getJSONArray("result").getJSONObject(0).getString("TAG_TTK_SERVER_AMT"));
        assertEquals(1, pinpad.received.size());

        // Posting a uuid that already exists gets an empty body and leaves the stored error as it
        // was.
        assertEquals("", http("POST", "/requests", "{\"uuid\":\"e2\",\"request\":[[\"Ping\"]]}"));
        assertTrue(http("GET", "/requests/e2", "").contains("\"code\":996"));

        JSONObject unknown = run("e3", 8888, "[[\"Dance\"],[\"Ping\"]]");
        assertEquals("ready", unknown.getString("status"));
        // An unknown command becomes a text entry in the result array, and the task still ends
        // "ready".
        assertEquals("Команда не распознана: Dance", unknown.getJSONArray("result").getString(0));
        // A body that is not JSON also gets an empty answer.
        assertEquals("", http("POST", "/requests", "not json"));
    }
}
