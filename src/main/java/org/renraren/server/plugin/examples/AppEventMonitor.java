/*
 * Gates client connections on a token check and reports publish start and stop to an
 * environment-specific HTTP service. appConnect parses key=value connect params and stores them as
 * the connection's attributes. validateParameters then requires both access_token and incident_id
 * and posts them to validate_token. For pub streams it also posts a start status. appDisconnect
 * later reads the same stored attributes and posts a stop status for pub streams. The base URL is
 * chosen from the media_id prefix, and every other lifecycle callback only logs and returns true.
 */
package org.renraren.server.plugin.examples;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.rometools.utils.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.renraren.server.adapter.IApplication;
import org.renraren.server.api.IClient;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.Red5;
import org.renraren.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Monitor the app level events
 * 
 */
public class AppEventMonitor implements IApplication {

    private Properties properties;
    /**
     * Keys are the environment prefixes matched against the start of media_id; filled once in the
     * constructor and only read afterwards.
     */
    HashMap<String, String> endpointMap = new HashMap<String, String>();

    private static final String MEDIA_ID = "media_id";
    private static final String INCIDENT_ID = "incident_id";
    private static final String STREAM_TYPE = "type";
    private static final String ACCESS_TOKEN = "access_token";

    public AppEventMonitor(Properties properties) {
        this.properties = properties;
        endpointMap.put("prod", Constant.PROD);
        endpointMap.put("test", Constant.TEST);
        endpointMap.put("dev", Constant.DEV);
        endpointMap.put("int", Constant.INT);
    }

    private Logger log = LoggerFactory.getLogger(AppEventMonitor.class);

    /** {@inheritDoc} */
    @Override
    public boolean appStart(IScope app) {
        log.info("appStart : {}", app);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean appConnect(IConnection conn, Object[] params) {
        log.info("appConnect : {}", conn);
        HashMap<String, Object> paramsList = new HashMap<>();
        // Each param is expected in the form key=value; any other param is ignored
        for(Object o: params) {
            log.info("app connect param {}", o);
            // Only the text between the first and second '=' becomes the value, so a=b=c stores
            // key a with value b.
            String[] paramArray = String.valueOf(o).split("=");
            if(paramArray.length > 1) {
                paramsList.put(paramArray[0], paramArray[1]);
            }
        }
        log.info("appConnect List of parameters : {}", paramsList.toString());

        // Attributes are stored before validation, so they are set even on a refused connection;
        // appDisconnect depends on them to find media_id and type.
        storeAttributes(conn, paramsList);
        boolean value = false;
        try {
            // Any exception from validation is logged and leaves value false, refusing the
            // connection; this includes a missing media_id reaching getEndPointUrl.
            value = validateParameters(paramsList);
        } catch(Exception e) {
            log.error(e.getMessage());
        }
        return value;
    }

    private boolean validateParameters(HashMap<String, Object> paramsList) throws Exception {
        log.info("Validate Request token: {}", paramsList);

        String accessToken = (String)paramsList.get(ACCESS_TOKEN);
        String incidentId = (String)paramsList.get(INCIDENT_ID);

        if(Strings.isEmpty(accessToken) && Strings.isEmpty(incidentId)) {
            // neither credential given: refused
            return false;
        }

        // Together with the check above, only a request carrying both access_token and incident_id
        // gets past here.
        if((!Strings.isEmpty(accessToken) && Strings.isEmpty(incidentId)) ||
            (Strings.isEmpty(accessToken) && !Strings.isEmpty(incidentId))) {
            return false;
        }

        String streamName = (String)paramsList.get(MEDIA_ID);

        String endPointUrl = getEndPointUrl(streamName);
        HttpResponse<String> response;

        try {
            // Both values are escaped before being placed into the hand-built JSON body.
            response = Unirest.post(endPointUrl + "validate_token")
                    .header("content-type", "application/json")
                    .body("{\n" +
                            "\"incident_id\":\"" + escapeJson(incidentId) + "\",\n" +
                            "\"access_token\":\"" + escapeJson(accessToken) + "\"\n" +
                            "}")
                    .asString();

        }catch (UnirestException ex) {
            log.error(ex.getMessage());
            return false;
        }

        // Any status other than 200 refuses the connection; on 200 the result is whatever
        // updateStreamStatus returns.
        if(response.getStatus() != 200)
                return false;

        return updateStreamStatus(paramsList);
    }

    /** {@inheritDoc} */
    @Override
    public boolean appJoin(IClient client, IScope app) {
        log.info("appJoin : IClient {} IScope {}", client, app);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void appDisconnect(IConnection conn) {
        log.info("appDisconnect : {}, connection attributes {}", conn, conn.getAttributes());
        
        // This is the params map stored by appConnect, so keys and values are the parsed connect
        // params.
        Map<String, Object> params = conn.getAttributes();
        log.info("appDisconnect params: {} ", params.toString());

        String streamName = (String)params.get(MEDIA_ID);
        String type = (String) params.get(STREAM_TYPE);
        // Only publishers trigger the stop notification; type must be exactly pub.
        if (Strings.isNotEmpty(streamName) && Strings.isNotEmpty(type) && type.equals("pub")) {

            String endPointUrl = getEndPointUrl(streamName);
            // An unknown or missing prefix yields null and the stop notification is skipped.
            if (endPointUrl == null) {
                return;
            }

            String status = "stop";
            try {
                // The response is not inspected; only a transport failure is logged, and
                // disconnect proceeds either way.
                Unirest.post(endPointUrl + "set_status")
                        .header("content-type", "application/json")
                        .body("{\n" +
                                "\"stream_name\":\"" + escapeJson(streamName) + "\",\n" +
                                "\"stream_status\":\"" + status + "\"\n" +
                                "}")
                        .asString();

            }catch (UnirestException ex) {
                log.error(ex.getMessage());
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    public void appLeave(IClient client, IScope app) {
        IConnection conn = Red5.getConnectionLocal();
        log.info("appLeave : {} at scope {}", conn, app);
    }

    /** {@inheritDoc} */
    @Override
    public void appStop(IScope app) {
        log.info("appStop : {}", app);
        
    }

    /** {@inheritDoc} */
    @Override
    public boolean roomStart(IScope room) {
        log.info("roomStart : {}", room);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean roomConnect(IConnection conn, Object[] params) {
        log.info("roomConnect : {}", conn);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean roomJoin(IClient client, IScope room) {
        IConnection conn = Red5.getConnectionLocal();
        log.info("roomJoin : {} at scope {}", conn, room);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void roomDisconnect(IConnection conn) {
        log.info("roomDisconnect : {}", conn);
    }

    /** {@inheritDoc} */
    @Override
    public void roomLeave(IClient client, IScope room) {
        IConnection conn = Red5.getConnectionLocal();
        log.info("roomLeave : {} at scope {}", conn, room);
    }

    /** {@inheritDoc} */
    @Override
    public void roomStop(IScope room) {
        log.info("roomStop : {}", room);
    }

    // The stream name prefix before the first '-' selects the environment endpoint; null when there is none
    private String getEndPointUrl(String streamName) {
        // For prod-abc, indexOf gives 4 and the key is prod; for abc, indexOf gives -1, Math.max
        // turns it into 0, the key is empty and the lookup returns null.
        String key = streamName.substring(0, Math.max(0, streamName.indexOf('-')));
        return endpointMap.get(key);
    }

    private boolean updateStreamStatus(HashMap<String, Object> paramList) {

        //Do this only for pub stream
        String type = (String)paramList.get(STREAM_TYPE);
        log.info("Update Stream Status, type = {}", type);
        // Non-pub types, including a missing type, return true without any request, so validation
        // alone decides the outcome.
        if("pub".equals(type)) {
            String streamName = (String)paramList.get(MEDIA_ID);
            String endPointUrl = getEndPointUrl(streamName);

            HttpResponse<String> response;

            String status = "start";
            try {
                response = Unirest.post(endPointUrl + "set_status")
                        .header("content-type", "application/json")
                        .body("{\n" +
                                "\"stream_name\":\"" + escapeJson(streamName) + "\",\n" +
                                "\"stream_status\":\"" + status + "\"\n" +
                                "}")
                        .asString();

            }catch (UnirestException ex) {
                log.error(ex.getMessage());
                return false;
            }
            // The connection is accepted only when set_status answers 200.
            return response.getStatus() == 200;
        }
        return true;
    }

    private void storeAttributes(IConnection conn, HashMap<String, Object> paramList) {
        // Replaces the connection's attributes with the parsed params map.
        conn.setAttributes(paramList);
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; input a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
