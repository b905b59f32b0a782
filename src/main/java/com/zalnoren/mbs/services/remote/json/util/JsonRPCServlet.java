package com.zalnoren.mbs.services.remote.json.util;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers each POSTed JSON-RPC request, a single call or a batch, through the MessageHandler.
 */
class JsonRPCServlet extends HttpServlet {
	final MessageHandler handler;

	JsonRPCServlet(MessageHandler handler) {
		this.handler = handler;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String charset = req.getCharacterEncoding();
		String data = IOUtils.toString(req.getInputStream(), (charset != null) ? charset : "UTF-8");
		boolean multiple = handler.isMultiple(data);
		JSONArray replies = handler.processJSONRequest(data, multiple, req, resp, null);
		// A call that set http.status decides the status, and the body when it gave one.
		JSONObject httpResponse = handler.getHttpResponse(replies);
		if (httpResponse != null) {
			resp.setStatus(httpResponse.getInt("http.status"));
			if (httpResponse.has("http.body")) {
				if (httpResponse.has("http.contentType")) {
					resp.setContentType(httpResponse.getString("http.contentType"));
				}
				resp.getWriter().write(httpResponse.getString("http.body"));
				return;
			}
		}
		resp.setContentType("application/json; charset=UTF-8");
		resp.getWriter().write(multiple ? replies.toString() : replies.get(0).toString());
	}
}
