// Stand-in for Cling's ControlPoint: SSDP search that fills the registry, and SOAP calls of device actions.
package org.fourthline.cling.controlpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs SSDP searches and SOAP action calls on one daemon cached pool. search sends M-SEARCH to
 * each target and collects LOCATION headers for 1.2 seconds, and each new location becomes its own
 * task that fetches the description and SCPDs before adding the device to the registry. execute
 * posts one action and stores its outputs as text. Unlike Cling, it has no listening router, so
 * devices arrive only as answers to a search, never from NOTIFY announcements.
 */
public class ControlPoint {
    /** Comma-separated host:port list that M-SEARCH is sent to. */
    public static final String TARGETS_PROPERTY = "cling.search.targets";
    private static final int SEARCH_MS = 1200;
    private static final int TIMEOUT_MS = 2000;
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final Registry registry;
    // Cached pool: callbacks run nested actions and block on their futures.
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "cling-control-point");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<DatagramSocket> sockets = ConcurrentHashMap.newKeySet();

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    /** Returns at once; responses are collected and devices read in the background. */
    public void search() {
        if (!executor.isShutdown()) executor.execute(this::searchNow);
    }

    public Future<?> execute(ActionCallback callback) {
        return executor.submit(() -> invoke(callback));
    }

    public void shutdown() {
        executor.shutdownNow();
        for (DatagramSocket socket : sockets) socket.close();
    }

    private void searchNow() {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            return;
        }
        sockets.add(socket);
        try {
            for (String target : System.getProperty(TARGETS_PROPERTY, "239.255.255.250:1900").split(",")) {
                target = target.trim();
                int colon = target.lastIndexOf(':');
                // ST is always ssdp:all and MX always 1, whereas Cling's search overloads let the
                // caller pick the search header and MX.
                byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                        + "ST: ssdp:all\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                try {
                    socket.send(new DatagramPacket(request, request.length,
                            InetAddress.getByName(target.substring(0, colon)), Integer.parseInt(target.substring(colon + 1))));
                } catch (IOException e) {
                    // This target is unreachable; the others may still answer.
                }
            }
            Set<String> locations = new HashSet<>();
            byte[] buffer = new byte[4096];
            long end = System.currentTimeMillis() + SEARCH_MS;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), "LOCATION");
                if (location != null && locations.add(location)) executor.execute(() -> addDevice(location));
            }
        } catch (IOException | RejectedExecutionException e) {
            // Shut down while searching.
        } finally {
            sockets.remove(socket);
            socket.close();
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    private void addDevice(String location) {
        try {
            URL descriptor = new URL(location);
            Element root = fetchXml(descriptor).getDocumentElement();
            String base = text(root, "URLBase");
            registry.addDevice(readDevice(child(root, "device"), descriptor, base == null ? descriptor : new URL(base)));
        } catch (Exception e) {
            // An unreadable description or SCPD leaves the device out.
        }
    }

    private RemoteDevice readDevice(Element device, URL descriptor, URL base) throws Exception {
        List<Service> services = new ArrayList<>();
        for (Element service : children(child(device, "serviceList"), "service")) {
            Element scpd = fetchXml(new URL(base, text(service, "SCPDURL"))).getDocumentElement();
            List<Action> actions = new ArrayList<>();
            for (Element action : children(child(scpd, "actionList"), "action")) {
                List<String> inputs = new ArrayList<>();
                for (Element argument : children(child(action, "argumentList"), "argument")) {
                    if ("in".equalsIgnoreCase(text(argument, "direction"))) inputs.add(text(argument, "name"));
                }
                actions.add(new Action(text(action, "name"), inputs));
            }
            services.add(new Service(text(service, "serviceType"), text(service, "serviceId"),
                    new URL(base, text(service, "controlURL")), actions));
        }
        List<RemoteDevice> embedded = new ArrayList<>();
        for (Element child : children(child(device, "deviceList"), "device")) embedded.add(readDevice(child, descriptor, base));
        String udn = text(device, "UDN");
        return new RemoteDevice(new DeviceIdentity(new UDN(udn.startsWith("uuid:") ? udn.substring(5) : udn), descriptor),
                new DeviceDetails(text(device, "friendlyName"), text(device, "manufacturer"),
                        new ModelDetails(text(device, "modelName"))), services, embedded);
    }

    /** Posts the SOAP request, stores the output arguments, then calls success or failure. */
    private void invoke(ActionCallback callback) {
        ActionInvocation invocation = callback.getActionInvocation();
        UpnpResponse response = null;
        ActionException failure = null;
        try {
            Action action = invocation.getAction();
            if (action == null) throw new ActionException(ErrorCode.ACTION_FAILED, "The service does not offer this action");
            Service service = action.getService();
            StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP_NS
                    + "\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action.getName()
                    + " xmlns:u=\"" + service.getServiceType() + "\">");
            for (String name : action.getInputArguments()) {
                ActionArgumentValue value = invocation.getInput(name);
                body.append('<').append(name).append('>').append(value == null ? "" : escape(value.toString()))
                        .append("</").append(name).append('>');
            }
            body.append("</u:").append(action.getName()).append("></s:Body></s:Envelope>");

            HttpURLConnection connection = (HttpURLConnection) service.getControlURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + service.getServiceType() + "#" + action.getName() + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            response = new UpnpResponse(connection.getResponseCode(), connection.getResponseMessage());
            Element result = null;
            try (InputStream in = response.getStatusCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) result = firstElement(child(parse(in).getDocumentElement(), "Body"));
            }
            if (response.getStatusCode() != 200 || result == null || "Fault".equals(result.getLocalName())) {
                throw new ActionException(ErrorCode.ACTION_FAILED, result == null ? "No action response"
                        : "UPnP error " + deepText(result, "errorCode") + ": " + deepText(result, "errorDescription"));
            }
            // Outputs are stored as the raw element text, without the conversion to declared
            // state-variable types that Cling performs.
            for (Element output : children(result, null)) invocation.setOutput(output.getLocalName(), output.getTextContent());
        } catch (ActionException e) {
            failure = e;
        } catch (Exception e) {
            failure = new ActionException(ErrorCode.ACTION_FAILED, e.toString(), e);
        }
        if (failure != null) {
            invocation.setFailure(failure);
            callback.failure(invocation, response);
        } else {
            callback.success(invocation);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Document fetchXml(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            return parse(in);
        }
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler()); // throws on malformed XML without printing
        return builder.parse(in);
    }

    /** Element children of parent with that local name (any name if null); none if parent is null. */
    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) found.add((Element) node);
        }
        return found;
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Element firstElement(Element parent) {
        return child(parent, null);
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }

    private static String deepText(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
