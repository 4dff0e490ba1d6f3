/*
 * Checks RpcFormatter in both directions. Requests built with RpcRequest.Builder are rendered and
 * compared by content, not text, and response text is parsed into an RpcResponse that holds either
 * a result or an error.
 */
package com.belvomex.capture.jrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvomex.helpers.JsonObjectWrapper;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Requests and responses in their JSON-RPC 2.0 wire form.
 */
public class RpcFormatterTest {
    final RpcFormatter formatter = new RpcFormatter();

    @Test
    public void rendersRequestsWithStringOrNumberIds() {
        // JSONObject.similar compares members regardless of their order, so only the content of
        // the rendered request is checked.
        JSONObject request = new JSONObject(formatter.renderRpcRequest(new RpcRequest.Builder().setId("transport-wait")
                .setMethod("waitforcaptureevent").setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":1}"))).build()));
        assertTrue(request.similar(new JSONObject(
                "{\"jsonrpc\":\"2.0\",\"id\":\"transport-wait\",\"method\":\"waitforcaptureevent\",\"params\":{\"handle\":1}}")));
        request = new JSONObject(formatter.renderRpcRequest(new RpcRequest.Builder().setId(7).setMethod("close").build()));
        // A numeric id stays a number on the wire rather than becoming a string.
        assertEquals(7, request.get("id"));
    }

    @Test
    public void parsesResultsAndErrors() {
        RpcResponse response = formatter.parseRpcResponse("{\"jsonrpc\":\"2.0\",\"id\":3,\"result\":{\"handle\":2}}");
        assertEquals(3, response.getId());
        assertEquals(2, response.getResult().getInt("handle"));
        assertNull(response.getError());

        response = formatter.parseRpcResponse("{\"jsonrpc\":\"2.0\",\"id\":\"transport-open\",\"error\":{\"code\":-93,\"message\":\"bad\"}}");
        assertEquals("transport-open", response.getId());
        assertEquals(-93, response.getError().getCode());
        assertEquals("bad", response.getError().getMessage());
        assertNull(response.getResult());
        // toJsonString writes the parsed error response back in the same form.
        assertTrue(new JSONObject(response.toJsonString()).similar(new JSONObject(
                "{\"jsonrpc\":\"2.0\",\"id\":\"transport-open\",\"error\":{\"code\":-93,\"message\":\"bad\"}}")));
    }

    @Test
    public void answersThatAreNoResponseParseToNull() {
        // Text that is not JSON, and a message with neither result nor error, both give null
        // rather than throwing.
        assertNull(formatter.parseRpcResponse("<html>"));
        assertNull(formatter.parseRpcResponse("{\"jsonrpc\":\"2.0\",\"id\":1}"));
    }
}
