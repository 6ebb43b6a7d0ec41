/*
 * Stand-in for the door controller's SIP side (part of the door controller device, see
 * DoorController), on the served JAIN-SIP stack: a registrar that challenges with digest auth (407) and
 * checks the answer against the data file's account; door stations (the file's doors) that ring the
 * registered app with their MSN as caller; answers to the app's calls to mainDoorMsn and
 * cmdServerMsn; each DTMF digit (SIP INFO) logged, and "door N opened" when that door's openDtmf
 * arrives; a 1 kHz RTP tone into every call and a count of the RTP packets that come back; BYE and
 * CANCEL both ways. Typed commands: ring N (door N of the file, from 1), hangup (every call), status.
 */
package doorcontroller;

import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;

import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Builds its stack, factories and provider in start, which must run before command or any SIP
 * traffic. ring works only after a REGISTER has set mApp from the app's Contact, and an Expires of
 * 0 clears it again. Calls are kept in mCalls under their Call-ID: ring and answer add them, the
 * SIP callbacks look them up to handle INFO, BYE, CANCEL and final responses, and Call.end removes
 * them and closes the socket, which stops both RTP threads of that call. Timeouts, IO errors and
 * terminated transactions or dialogs are ignored, so none of them ends a call.
 */
public class SipSide implements SipListener {
    /** The G.711 u-law digital milliwatt: one period of a 1 kHz tone at 8000 samples/s. */
    private static final byte[] TONE = {0x1E, 0x0B, 0x0B, 0x1E, (byte) 0x9E, (byte) 0x8B, (byte) 0x8B, (byte) 0x9E};
    private final DoorController mController;
    private SipStack mStack;
    private SipProvider mProvider;
    private AddressFactory mAddresses;
    private HeaderFactory mHeaders;
    private MessageFactory mMessages;
    private DigestServerAuthenticationHelper mDigest;
    private SipURI mApp;
    /** The calls in progress, by Call-ID. */
    private final Map<String, Call> mCalls = new LinkedHashMap<String, Call>();

    /** One call: its name ("door 1", "main door"), the open code, the digits so far and the RTP. */
    private class Call {
        final String name;
        final String openCode;
        final StringBuilder digits = new StringBuilder();
        final DatagramSocket rtp;
        volatile int rtpIn;
        ClientTransaction ringing;
        Dialog dialog;

        Call(String name, String openCode) throws IOException {
            this.name = name;
            this.openCode = openCode;
            rtp = new DatagramSocket(0, InetAddress.getByName(host()));
            new Thread(new Runnable() {
                public void run() {
                    DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                    try {
                        while (true) {
                            rtp.receive(packet);
                            rtpIn++;
                        }
                    } catch (IOException e) {
                        // closed at the end of the call
                    }
                }
            }, "dc-rtp-in").start();
        }

        String sdp() {
            return "v=0\r\no=dc 1 1 IN IP4 " + host() + "\r\ns=door\r\nc=IN IP4 " + host() + "\r\nt=0 0\r\nm=audio "
                    + rtp.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
        }

        /** Sends the tone, 20 ms a packet, to the RTP address in the other side's SDP. */
        void sendTone(Message offerOrAnswer) {
            Matcher at = Pattern.compile("(?s)c=IN IP4 (\\S+).*m=audio (\\d+)").matcher(new String(offerOrAnswer.getRawContent()));
            if (!at.find()) {
                return;
            }
            final InetSocketAddress to = new InetSocketAddress(at.group(1), Integer.parseInt(at.group(2)));
            new Thread(new Runnable() {
                public void run() {
                    byte[] packet = new byte[12 + 160];
                    packet[0] = (byte) 0x80;
                    for (int i = 12; i < packet.length; i++) {
                        packet[i] = TONE[i % TONE.length];
                    }
                    try {
                        for (int seq = 0; !rtp.isClosed(); seq++) {
                            packet[2] = (byte) (seq >> 8);
                            packet[3] = (byte) seq;
                            int time = seq * 160;
                            for (int i = 0; i < 4; i++) {
                                packet[4 + i] = (byte) (time >> (24 - 8 * i));
                            }
                            rtp.send(new DatagramPacket(packet, packet.length, to));
                            Thread.sleep(20);
                        }
                    } catch (IOException | InterruptedException e) {
                        // closed at the end of the call
                    }
                }
            }, "dc-rtp-out").start();
        }

        void end(String how) {
            rtp.close();
            mCalls.values().remove(this);
            mController.log(name + " ended: " + how + ", rtp in " + rtpIn);
        }
    }

    public SipSide(DoorController controller) {
        mController = controller;
    }

    private JSONObject config() {
        return mController.config;
    }

    private JSONObject account() {
        return config().optJSONObject("account");
    }

    private String host() {
        return mController.host();
    }

    private int port() {
        return config().optInt("sipPort", 5060);
    }

    public void start() throws IOException {
        try {
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "doorcontroller-" + port() + "-" + System.nanoTime());
            mStack = factory.createSipStack(properties);
            mAddresses = factory.createAddressFactory();
            mHeaders = factory.createHeaderFactory();
            mMessages = factory.createMessageFactory();
            mProvider = mStack.createSipProvider(mStack.createListeningPoint(host(), port(), "udp"));
            mProvider.addListeningPoint(mStack.createListeningPoint(host(), port(), "tcp"));
            mProvider.addSipListener(this);
            mDigest = new DigestServerAuthenticationHelper();
        } catch (Exception e) {
            throw new IOException(e);
        }
        mController.log("sip at " + host() + ":" + port() + " (udp, tcp)");
    }

    public synchronized void stop() {
        for (Call call : new ArrayList<Call>(mCalls.values())) {
            call.end("stopped");
        }
        if (mStack != null) {
            mStack.stop();
        }
    }

    /** Runs the typed command ring N, hangup or status. */
    public synchronized void command(String[] words) {
        try {
            if (words[0].equals("ring")) {
                ring(Integer.parseInt(words[1]));
            } else if (words[0].equals("hangup")) {
                for (Call call : new ArrayList<Call>(mCalls.values())) {
                    hangUp(call);
                }
            } else {
                StringBuilder calls = new StringBuilder();
                for (Call call : mCalls.values()) {
                    calls.append(", ").append(call.name).append(" rtp in ").append(call.rtpIn);
                }
                mController.log("sip app " + (mApp == null ? "not registered" : "at " + mApp) + calls);
            }
        } catch (Exception e) {
            mController.log("sip: " + e);
        }
    }

    private void ring(int door) throws Exception {
        JSONObject station = config().getJSONArray("doors").getJSONObject(door - 1);
        if (mApp == null) {
            mController.log("no app registered");
            return;
        }
        String msn = station.getString("msn");
        String transport = mApp.getTransportParam() == null ? "udp" : mApp.getTransportParam();
        Request invite = mMessages.createRequest(mApp, Request.INVITE, mProvider.getNewCallId(),
                mHeaders.createCSeqHeader(1L, Request.INVITE),
                mHeaders.createFromHeader(mAddresses.createAddress(mAddresses.createSipURI(msn, host())), "dc" + System.nanoTime()),
                mHeaders.createToHeader(mAddresses.createAddress(mAddresses.createSipURI(account().getString("user"), host())), null),
                Collections.singletonList(mHeaders.createViaHeader(host(), port(), transport, null)),
                mHeaders.createMaxForwardsHeader(70));
        invite.addHeader(contact(msn, transport));
        Call call = new Call("door " + door, station.optString("openDtmf"));
        invite.setContent(call.sdp(), mHeaders.createContentTypeHeader("application", "sdp"));
        call.ringing = mProvider.getNewClientTransaction(invite);
        mCalls.put(callId(invite), call);
        call.ringing.sendRequest();
        mController.log("door " + door + " (" + msn + ") rings the app");
    }

    private void hangUp(Call call) throws Exception {
        if (call.dialog != null) {
            call.dialog.sendRequest(mProvider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
            call.end("BYE sent");
        } else {
            mProvider.getNewClientTransaction(call.ringing.createCancel()).sendRequest();
            call.end("CANCEL sent");
        }
    }

    private ContactHeader contact(String user, String transport) throws Exception {
        SipURI uri = mAddresses.createSipURI(user, host());
        uri.setPort(port());
        uri.setTransportParam(transport);
        return mHeaders.createContactHeader(mAddresses.createAddress(uri));
    }

    private static String callId(Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    @Override
    public synchronized void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        Call call = mCalls.get(callId(request));
        try {
            if (method.equals(Request.ACK)) {
                return;
            }
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null) {
                transaction = mProvider.getNewServerTransaction(request);
            }
            Response response = mMessages.createResponse(Response.OK, request);
            if (method.equals(Request.REGISTER)) {
                response = register(request);
            } else if (method.equals(Request.INVITE)) {
                response = answer(request, transaction);
            } else if (method.equals(Request.INFO) && call != null) {
                dtmf(call, new String(request.getRawContent()));
            } else if ((method.equals(Request.BYE) || method.equals(Request.CANCEL)) && call != null) {
                call.end(method + " from the app");
            }
            transaction.sendResponse(response);
        } catch (Exception e) {
            mController.log("sip: " + method + ": " + e);
        }
    }

    private Response register(Request request) throws Exception {
        String user = account().getString("user");
        // The served digest helper speaks Proxy-Authenticate / Proxy-Authorization (407).
        ProxyAuthorizationHeader auth = (ProxyAuthorizationHeader) request.getHeader(ProxyAuthorizationHeader.NAME);
        if (auth == null) {
            Response challenge = mMessages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
            mDigest.generateChallenge(mHeaders, challenge, config().optString("deviceId", "doorcontroller"));
            return challenge;
        }
        SipURI to = (SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI();
        if (!user.equals(to.getUser()) || !account().optString("authName", user).equals(auth.getUsername())
                || !mDigest.doAuthenticatePlainTextPassword(request, account().getString("password"))) {
            mController.log("registration of " + to.getUser() + " refused");
            return mMessages.createResponse(Response.FORBIDDEN, request);
        }
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        int expires = request.getExpires() != null ? request.getExpires().getExpires() : 3600;
        mApp = expires == 0 ? null : (SipURI) contact.getAddress().getURI();
        mController.log(expires == 0 ? "app unregistered" : "app registered at " + mApp);
        Response ok = mMessages.createResponse(Response.OK, request);
        ok.addHeader(contact);
        ok.addHeader(mHeaders.createExpiresHeader(expires));
        return ok;
    }

    private Response answer(Request invite, ServerTransaction transaction) throws Exception {
        String called = ((SipURI) invite.getRequestURI()).getUser();
        String name = called.equals(config().optString("mainDoorMsn")) ? "main door"
                : called.equals(config().optString("cmdServerMsn")) ? "command server" : null;
        if (name == null) {
            mController.log("call to " + called + " refused: no such number");
            return mMessages.createResponse(Response.NOT_FOUND, invite);
        }
        Call call = new Call(name, name.equals("main door") ? config().optString("openDoorDtmf") : "");
        Response ok = mMessages.createResponse(Response.OK, invite);
        ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag("dc" + System.nanoTime());
        ok.addHeader(contact(called, ((SipURI) invite.getRequestURI()).getTransportParam()));
        ok.setContent(call.sdp(), mHeaders.createContentTypeHeader("application", "sdp"));
        call.dialog = transaction.getDialog();
        mCalls.put(callId(invite), call);
        call.sendTone(invite);
        mController.log("answered the app's call to " + name + " (" + called + ")");
        return ok;
    }

    private void dtmf(Call call, String body) {
        Matcher signal = Pattern.compile("Signal=\\s*(\\S)").matcher(body);
        if (!signal.find()) {
            return;
        }
        mController.log("dtmf " + signal.group(1) + " in " + call.name);
        call.digits.append(signal.group(1));
        if (!call.openCode.isEmpty() && call.digits.toString().endsWith(call.openCode)) {
            mController.log(call.name + " opened");
            call.digits.setLength(0);
        }
    }

    @Override
    public synchronized void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        Call call = mCalls.get(callId(response));
        if (call == null || event.getClientTransaction() != call.ringing || code < 200) {
            return;
        }
        try {
            if (code < 300) {
                Dialog dialog = event.getDialog();
                dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                call.dialog = dialog;
                call.sendTone(response);
                mController.log("the app answered " + call.name);
            } else {
                call.end("the app refused: " + code + " " + response.getReasonPhrase());
            }
        } catch (Exception e) {
            mController.log("sip: " + e);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
