/*
 * Sends fire-and-forget HTTP requests through one shared Volley queue; responses and errors are
 * only logged. init creates the queue from a Context and must run before quick_request. Each call
 * builds an HttpUtil request whose POST form fields come from the map given to setParams.
 */
package org.cocos2dx.lua.tools;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

public class HttpUtil  extends StringRequest{
	
	private static RequestQueue specific_httpreqqueue = null;
	private Map<String, String> specific_params = null;
	
    public HttpUtil(int method, String url,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
    
    public static void init(Context cxt){
    	specific_httpreqqueue = Volley.newRequestQueue(cxt);
    }
    
    /**
     * The method string "post" selects POST and any other value selects GET. The comparison is
     * case-sensitive, so "POST" in capitals gives GET.
     */
    public static void  quick_request(String methodName, String url, final Map<String, String> params){

    	
    	int method = Method.GET;
    	
    	if ("post".equals(methodName)){
    		method = Method.POST;
    	}
    	Response.Listener<String> listener = new Response.Listener<String>() {  
    			  
            @Override  
            public void onResponse(String response) {  
                Log.i("HttpUtil.java", "succ");  
            }  
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {  
  
            @Override  
            public void onErrorResponse(VolleyError error) {  
                Log.i("HttpUtil.java", "error=="+error.getMessage());  
            }  
        };
        
        HttpUtil util = new HttpUtil(method, url, listener, errorListener);
        if (method == Method.POST){
        	try {
				// If any map value is null, setParams throws, the catch prints the exception, and
				// the request is not queued.
				util.setParams(params);
				specific_httpreqqueue.add(util);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

	public void setParams(Map<String, String> params) throws Exception {

         for(String key: params.keySet()) {
             if(params.get(key) == null)
                 throw new Exception("post params cannot be null");
         }

         this.specific_params = params;
     }

    /**
     * Volley reads this map when it encodes the POST body; a null map means no form fields.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return specific_params;
    }
}
