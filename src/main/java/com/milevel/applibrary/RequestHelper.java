/*
 * Assembles a Volley request from a builder. The builder collects the url, body, method, type and
 * listeners. build passes them to a private constructor, which fills in defaults and creates
 * either a JSON or a string request. Only that Volley Request is returned to the caller for
 * queueing.
 */
package com.milevel.applibrary;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.util.Map;

/**
 * Builder class to build a network request
 */

public class RequestHelper {

	private String url;
	private Map<String, String> body;
	private Method method;
	private Type type;
	private Response.Listener onCompleted;
	private Response.ErrorListener onFailed;
	private Request request;

	private RequestHelper(Builder builder){
		url = builder.url;
		body = builder.body;
		method = builder.method;
		type = builder.type;
		onCompleted = builder.onCompleted;
		onFailed = builder.onFailed;

		if (method == null){
			method = Method.GET;
		}

		// A missing type defaults to STRING.
		if (type == null){
			type = Type.STRING;
		}

		// build the request based on the type
		switch (type){
			case JSON:
				// The body map is sent as the JSON object.
				request = new JsonObjectRequest(method.getValue(), url, body == null ? null : new JSONObject(body), onCompleted, onFailed);
				break;
			// Any type other than JSON, including the STRING default, builds a StringRequest.
			default:
				// getParams reads the stored body each time Volley asks for form parameters; with
				// no body it falls back to Volley's default parameters.
				request = new StringRequest(method.getValue(), url, onCompleted, onFailed){
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						return RequestHelper.this.getBody() == null ? super.getParams() : RequestHelper.this.getBody();
					}
				};
		}
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getBody() {
		return body;
	}

	public Method getMethod() {
		return method;
	}

	public Type getType() {
		return type;
	}

	public Response.Listener getOnCompleted() {
		return onCompleted;
	}

	public Response.ErrorListener getOnFailed() {
		return onFailed;
	}

	public <T> Request getRequest() {
		return request;
	}

	/**
	 * Maps each option to Volley's matching Request.Method constant, which getValue passes to the
	 * request constructors.
	 */
	public enum Method{
		POST(Request.Method.POST), GET(Request.Method.GET);
		private int value;

		Method(int i) {
			value = i;
		}

		public int getValue(){
			return value;
		}
	}

	public enum Type{
		STRING, JSON
	}

	public static class Builder{
		private String url;
		private Map<String, String> body;
		private Method method;
		private Type type;
		private Response.Listener onCompleted;
		private Response.ErrorListener onFailed;
		private Context context;

		/**
		 * The url and success listener are required up front. The error listener, body, method and
		 * type are optional, and an unset method and type become GET and STRING.
		 */
		public Builder(String url, Response.Listener onCompleted){
			this.url = url;
			this.onCompleted = onCompleted;
		}

		public Builder setUrl(String url) {
			this.url = url;
			return this;
		}

		public Builder setBody(Map<String, String> body) {
			this.body = body;
			return this;
		}

		public Builder setMethod(Method method) {
			this.method = method;
			return this;
		}

		public Builder setType(Type type) {
			this.type = type;
			return this;
		}

		public Builder setOnCompleted(Response.Listener onCompleted) {
			this.onCompleted = onCompleted;
			return this;
		}

		public Builder setOnFailed(Response.ErrorListener onFailed) {
			this.onFailed = onFailed;
			return this;
		}

		/**
		 * Each call builds a new RequestHelper, so repeated builds give separate Request objects
		 * that can each be queued.
		 */
		public <T> Request build(){
			RequestHelper requestHelper = new RequestHelper(this);
			return requestHelper.getRequest();
		}
	}
}
