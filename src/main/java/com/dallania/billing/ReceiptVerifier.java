/*
 * Exchanges HTTPS requests with the app's own server to start, abandon and confirm purchases, and
 * turns each JSON reply into a VerifyListener callback. The three request methods build a URL
 * through GroupConfig from URL-encoded parameters and call sendRequest. sendRequest does the
 * request on a new thread and passes the HttpResponse back through a Handler to the thread that
 * called it. handleMessage then invokes the stored ResponseHandler. handleVerifyResponse maps
 * status and body either to onVerifySuccess with the server token or to onVerifyError with a coded
 * exception.
 */
package com.dallania.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dallania.config.AppConfig;
import com.dallania.config.GroupConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReceiptVerifier implements Handler.Callback {
	public GroupConfig config;
	/**
	 * 构造方法
	 * @param config 分组配置
	 */
	public ReceiptVerifier(GroupConfig config) {
		this.config = config;
	}

	/**
	 * 处理验证请求的响应，并通知监听器
	 * @param verifier 验证器
	 * @param listener 验证监听
	 * @param response 响应对象
	 */
	static void handleVerifyResponse(ReceiptVerifier verifier, VerifyListener listener, HttpResponse response) {
        //服务器给出的确定响应消息
        if (response.status == 200 && response.json != null) {
            // A 200 with parsed JSON succeeds only if the payload holds a non-empty token.
            // Otherwise a positive errorno n becomes code 8000 + n, so errorno 12 gives 8012. No
            // token and no errorno gives 9996.
            VerifyResult result = verifier.parseResponse(response.json);
            if (!TextUtils.isEmpty(result.token)) {
                listener.onVerifySuccess(result.token);
            } else if (result.errorCode > 0){
            	// ResponseException keeps only codes 8000 to 8999 from this range, so an errorno
            	// of 1000 or more turns into 9999.
            	listener.onVerifyError(new ResponseException(8000 + result.errorCode, result.error));
            } else {
            	listener.onVerifyError(new ResponseException(9996));
            }
            
        //服务器有消息返回
        } else if (response.status > 0 && response.json != null) {
            // Reached for any other positive status with a JSON body, such as 500. The server's
            // errorno is used when positive; otherwise the code is 9999, with the server's error
            // text as detail.
            VerifyResult result = verifier.parseResponse(response.json);
            if (result.errorCode > 0) {
            	listener.onVerifyError(new ResponseException(8000 + result.errorCode, result.error));
            } else {
            	listener.onVerifyError(new ResponseException(9999, result.error));
            }
            
        //服务器返回，但是返回数据解析成json出现错误
        } else if (response.status == 200 && response.json == null) {
        	// A 200 whose body did not parse as a JSON object is reported as a data error,
        	// SystemException(-1).
        	listener.onVerifyError(new SystemException(-1));
        	
        //返回的错误不确定（可能是没收到返回数据，或者返回数据不合法
        } else {
        	// Status stays 0 when the request failed before a status was read, so this branch also
        	// covers network failures; the message then reads "Server Return Code (0)".
        	listener.onVerifyError(new ResponseException(9999, "Server Return Code (" + response.status + ")"));
        }
	}

	//验证receipt
    public final void verifyPurchase(Context context, String orderToken, String order_id, String receipt, final VerifyListener listener) {
    	String url = null;
    	try { 
    		// The order token and id go in the query string. The receipt travels as the form body,
    		// which is never empty, so this request is a POST.
    		url = config.buildUrl(
    					context, 
    					"type=buy", 
    					"action=commit", 
    					"token=" + URLEncoder.encode(orderToken, "UTF-8"), 
    					"transaction_id=" + URLEncoder.encode(order_id, "UTF-8"),
                        "group=" + String.valueOf(config.getGroupId()));
    	} catch (UnsupportedEncodingException e) {
    		// Reached only if UTF-8 is unavailable. The listener is told directly and no request
    		// is made.
    		listener.onVerifyError(new SystemException(-4));
    		return;
    	}
    	String form = null;
    	try {
    		form = "receipt=" + URLEncoder.encode(receipt, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		listener.onVerifyError(new SystemException(-4));
    		return;
    	}
    	sendRequest(context, url, form, new ResponseHandler() {
    			@Override
    			public final void onResponse(HttpResponse response) {
                    // Runs via handleMessage on the thread that called verifyPurchase, so the
                    // listener is called there too.
                    handleVerifyResponse(ReceiptVerifier.this, listener, response);
    			}
    		});
    }

    /**
     * 开始购买: 向服务器申请交易token, 成功时由onVerifySuccess返回
     * @param context 上下文环境
     * @param productId 产品id
     * @param purchaseContext 购买附加数据, 可为null
     * @param listener 验证监听
     */
    public final void initiatePurchase(Context context, String productId, String purchaseContext, VerifyListener listener) {
    	String url = null;
    	String form = "";
    	try {
    		url = config.buildUrl(
    					context,
    					"type=buy",
    					"action=initiate",
    					"product=" + URLEncoder.encode(productId, "UTF-8"),
    					"group=" + String.valueOf(config.getGroupId()));
    		// The purchase context goes in the POST body; without one the request is a GET.
    		if (purchaseContext != null) {
    			form = "context=" + URLEncoder.encode(purchaseContext, "UTF-8");
    		}
    	} catch (UnsupportedEncodingException e) {
    		listener.onVerifyError(new SystemException(-4));
    		return;
    	}
    	// The reply is handled the same way as in verifyPurchase, so a successful initiate
    	// delivers the server's transaction token.
    	sendRequest(context, url, form, new VerifyResponseHandler1(this, listener));
    }

    /**
     * 放弃购买: 通知服务器结束交易
     * @param context 上下文环境
     * @param token initiatePurchase得到的交易token, 可为null
     * @param listener 验证监听
     */
    public final void abandonPurchase(Context context, String token, VerifyListener listener) {
    	String url = null;
    	try {
    		// A null token is sent as an empty value. The null form passed below makes this a GET.
    		url = config.buildUrl(
    					context,
    					"type=buy",
    					"action=abandon",
    					"token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8"),
    					"group=" + String.valueOf(config.getGroupId()));
    	} catch (UnsupportedEncodingException e) {
    		listener.onVerifyError(new SystemException(-4));
    		return;
    	}
    	sendRequest(context, url, null, new VerifyResponseHandler2(this, listener));
    }

    /**
     * 响应数据解析
     * @param body json对象
     * @return 返回解析结果对象
     */
    final VerifyResult parseResponse(JSONObject body) {
        // Starts from empty strings and zeros. Each field is read in its own try, so a missing or
        // mistyped key keeps its default without affecting the others.
        VerifyResult result = new VerifyResult();
        try {
        	result.error = body.getString("error");
        } catch (JSONException e) {
        }

        try {
	        result.errorCode = body.getInt("errorno");
        } catch (JSONException e) {
        }

        
        JSONObject payload = null;
        try {
            payload = body.getJSONObject("payload");
        } catch (JSONException e) {
        }
        
        // Without a payload object the token stays empty, and handleVerifyResponse treats the
        // reply as having no token.
        if (payload != null) {
            try {
            	result.product = payload.getString("product");
            } catch (JSONException e) {
            }

            try {
            	result.status = payload.getString("status");
            } catch (JSONException e) {
            }

            try {
            	result.userId = payload.getInt("u_id");
            } catch (JSONException e) {
            }

            try {
            	result.action = payload.getString("action");
            } catch (JSONException e) {
            }

            try {
            	result.token = payload.getString("token");
            } catch (JSONException e) {
            }
        }
        
        return result;
    }

    /**
     * 异步发送请求, 有post数据时使用POST
     * @param context 上下文环境
     * @param url 请求地址
     * @param form post数据
     * @param callback 回调函数
     */
    public final void sendRequest(Context context, final String url, final String form, final ResponseHandler callback) {
        String ua = AppConfig.getInstance(context).buildDefaultUserAgent(context);
        // Created on the calling thread with this object as callback. That thread needs a Looper,
        // and it receives the result.
        final Handler handler = new Handler(this);
        final String userAgent = ua;
        Thread t = new Thread(new Runnable() {
			@Override
			public final void run() {
		        // Status 0 and a null json remain when the request fails before they are set, and
		        // handleVerifyResponse reads that as an unknown error.
		        HttpResponse result =  new HttpResponse();
		        result.callback = callback;
				try {
	                URL myurl = new URL(url);
	                HttpsURLConnection connection = (HttpsURLConnection) myurl.openConnection();
	                connection.setRequestProperty("User-Agent", userAgent);
	                // A null or empty form sends a plain GET. Otherwise the form is written as a
	                // UTF-8 POST body with an explicit Content-Length.
	                if (form == null || form.isEmpty()) {
		                connection.setDoInput(true);
		                connection.connect();
	                } else {
		                connection.setRequestMethod("POST");
		                connection.setDoOutput(true);
		                connection.setDoInput(true);
		                byte[] data = form.getBytes("UTF8");
		                connection.setRequestProperty("Content-Length", Integer.toString(data.length));
		                connection.setUseCaches(false);
		                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		                wr.write(data);
		                wr.flush();
		                wr.close();
	                }

	                result.status = connection.getResponseCode();
	                result.contentType = connection.getHeaderField("Content-Type");
	                InputStream is = null;
	                // getInputStream throws IOException for error statuses of 400 and above, so
	                // their body is read from the error stream instead. This lets the server's
	                // JSON error reach handleVerifyResponse.
	                try {
	                    is = connection.getInputStream();
	                } catch (IllegalStateException  e) {
	                	e.printStackTrace();
	                } catch(IOException ioe) {
	                	//状态码响应错误
	                    is = connection.getErrorStream();
	                }

	                // No stream means no body, so the response goes back with only status and
	                // content type filled in.
	                if (is == null) {
	                	handler.obtainMessage(1, result).sendToTarget();
	                	return; 
	                }
	                // The body is copied in 100-byte chunks until the end of the stream.
	                byte[] buf = new byte[100];
	                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	                int nRead;
	                try {
		                while ((nRead = is.read(buf)) != -1) {
		                    buffer.write(buf, 0, nRead);
		                }
	                } catch (IOException ioe) {
	                    is.close();
	                    buffer.close();
	                	handler.obtainMessage(1, result).sendToTarget();
	                	return;
	                }
	
	                try {
	                    buffer.flush();
	                } catch (IOException ioe) {
	                }
	
	                try {
	                    // A body that is not a JSON object leaves json null, and
	                    // handleVerifyResponse then decides by status alone.
	                    result.json = new JSONObject(buffer.toString("utf-8"));
	                } catch (JSONException e) {
	                    result.json = null;
	                }
                	// The response is handed to the handler before the streams are closed.
                	handler.obtainMessage(1, result).sendToTarget();

	                is.close();
	                buffer.close();
	                connection.disconnect();
				} catch (IOException e) {
                	handler.obtainMessage(1, result).sendToTarget();
                	return;
				}
			}
        });
        t.start();
    }
    
    @Override
    public final boolean handleMessage(Message msg) {
        final HttpResponse result = (HttpResponse)msg.obj;
        result.callback.onResponse(result);
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }
	
    /**
     * 响应处理接口类
     */
    public interface ResponseHandler {
        void onResponse(HttpResponse result);
    }
    
    /**
     * 注册验证监听
     *
     */
    public interface VerifyListener {		
    	/**
    	 * 充值验证成功
    	 * @param a_token 服务器返回的token
    	 */
         void onVerifySuccess(String a_token);
         
        /**
         * 充值验证失败
         * @param error 异常
         */
         void onVerifyError(ResultException error);
    }
    
    /**
     * 响应处理类
     *
     */
    final class HttpResponse {
    	/**
    	 * Set on the worker thread before the message is sent, and read by handleMessage to route
    	 * the reply.
    	 */
    	ResponseHandler callback;
        String contentType;
        int status;
        //json对象
        JSONObject json;
    }
    
    /**
     * 结果解析类
     *
     */
    private final class VerifyResult {
        /**
         * Empty defaults mean a reply without a token is never taken as success.
         */
        String token = "";
        int errorCode = 0;
        String error = "";
        String action = "";
        int userId = 0;
        String product = "";
        String status = "";
    }
}
