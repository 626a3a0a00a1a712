/*
 * Checks which quick_request calls reach the server: only the call with method post in lowercase
 * and no null value is sent, while POST, get and a post whose map holds a null are not.
 */
package org.cocos2dx.lua.tools;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.Launch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    @Test
    public void onlyPostWithoutNullValuesIsSent() throws Exception {
        Launch.launcherActivity();
        LoopbackServer server = new LoopbackServer();
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("uid", "7");
            params.put("name", "li lei");
            HttpUtil.quick_request("POST", server.url("/upper"), params);
            HttpUtil.quick_request("get", server.url("/get"), params);
            HttpUtil.quick_request("post", server.url("/null"), Collections.singletonMap("uid", (String) null));
            // LinkedHashMap keeps uid before name, fixing the form body's order; the space in li
            // lei is encoded as +.
            HttpUtil.quick_request("post", server.url("/report"), params);

            // Volley 1.0.19 ends the form body with &.
            assertEquals("POST /report range=null uid=7&name=li+lei&", server.requests.poll(10, TimeUnit.SECONDS));
            // Half a second with nothing further shows the other three calls sent no request.
            assertNull(server.requests.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            server.stop();
        }
    }
}
