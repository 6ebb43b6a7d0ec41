/*
 * Runs a SIP user agent for the app on the JAIN-SIP stack. It registers an account, places and
 * answers audio calls, and sends DTMF keys as SIP INFO requests. Public methods run on the binder
 * client's thread and queue their work on the single scheduled executor. Stack callbacks are
 * queued there too, so the stack objects and call transactions change in one place. mState is an
 * atomic claim on the one call slot, taken before work is queued and reset by finish. Ringtone,
 * notifications and broadcasts are posted to the main looper.
 */
package com.elviTia.elviTia.sip;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elviTia.elviTia.IDorMainActivity;
import com.elviTia.elviTia.MainActivity;
import com.elviTia.elviTia.Manifest;
import com.elviTia.elviTia.R;
import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.settings.IDorSipConfig;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP client of the app: registers with the door controller and carries the calls, on the
 * JAIN-SIP stack. All SIP work runs on one thread (mSip); screens learn of it through
 * "ElviTiaSipEvent" broadcasts (extras "type" and "message").
 */
public class IDorSipService extends Service implements SipListener {
    private static final String TAG = "IDorSipService";
    /**
     * Values of mState: an incoming INVITE moves IDLE to RINGING, makeCall moves IDLE to CALLING,
     * an answer on either side moves to IN_CALL, and finish returns to IDLE.
     */
    private static final int IDLE = 0, RINGING = 1, CALLING = 2, IN_CALL = 3;
    /**
     * Notification channel id used for both the incoming-call and the missed-calls notifications.
     */
    private static final String CHANNEL = "calls";
    /**
     * A key's index here is the ToneGenerator DTMF tone constant passed to startTone, e.g. '*' is
     * 10 and '#' is 11.
     */
    private static final String DTMF_KEYS = "0123456789*#ABCD";
    private final IBinder mBinder = new SipBinder();
    private IDorSipConfig mSipConfig;
    /**
     * The single worker thread runs tasks one at a time in order, and also holds the delayed ones:
     * DTMF keys, the BYE after hang-up keys, and the registration refresh.
     */
    private final ScheduledThreadPoolExecutor mSip = new ScheduledThreadPoolExecutor(1);
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Atomic because makeCall and answerCall claim a state with compareAndSet on the caller's
     * thread, while the SIP thread changes it too; a failed claim refuses the request.
     */
    private final AtomicInteger mState = new AtomicInteger(IDLE);
    private volatile boolean mConnected;
    /**
     * Starts true so the first reconnectSip builds a stack.
     */
    private volatile boolean mMustReconnect = true;
    private volatile String mCaller;
    private volatile String mCalled;
    private volatile boolean mIsCmdInitiatedCall;
    private volatile boolean mIsKioskMode;
    private volatile boolean mIsRingtoneMuted;
    /**
     * Counts missed calls for the text of notification 799; it is incremented in the main-looper
     * part of finish and cleared by resetMissedCalls.
     */
    private int mMissedCalls;
    private Ringtone mRingtone;
    private ToneGenerator mTones;

    // Used on the SIP thread only.
    private SipStack mStack;
    private SipProvider mProvider;
    private AddressFactory mAddresses;
    private HeaderFactory mHeaders;
    private MessageFactory mMessages;
    private String mLocalIp;
    private int mLocalPort;
    private String mTransport;
    /**
     * Pending re-REGISTER task; it is cancelled before each new registration result and in
     * dropStack, so at most one is queued.
     */
    private ScheduledFuture<?> mRefresh;
    /**
     * Server transaction of the ringing or answered incoming INVITE; finish uses it being non-null
     * to record the call as incoming.
     */
    private ServerTransaction mInvite;
    private ClientTransaction mOutgoing;
    private Dialog mDialog;
    /**
     * To tag shared by the 180, 200, 603 and 487 responses to the current incoming INVITE, so they
     * all belong to one dialog.
     */
    private String mTag;
    /**
     * RTP session of the current call; it is created before the offer or answer is sent, because
     * its local port goes into the SDP.
     */
    private RtpAudio mAudio;

    /**
     * Handed out by onBind; clients call the service's public methods directly, on their own
     * thread.
     */
    public class SipBinder extends Binder {
        public IDorSipService getSipService() {
            return IDorSipService.this;
        }
    }

    /**
     * Like Runnable but allowed to throw; onSip logs what it throws.
     */
    private interface SipWork {
        void run() throws Exception;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSipConfig = new IDorSipConfig(this);
        // On shutdown, tasks still waiting in the executor's queue are cancelled instead of run.
        mSip.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    @Override
    public void onDestroy() {
        stopSip();
        mSip.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isCallActive() {
        return mState.get() != IDLE;
    }

    public boolean isRinging() {
        return mState.get() == RINGING;
    }

    public boolean isInCall() {
        return mState.get() == IN_CALL;
    }

    public String getCaller() {
        return mCaller;
    }

    /**
     * Rebuilds the stack only when flagged by sipMustReconect or when none exists, otherwise it
     * just re-registers on the current one. With invalid settings the stack stays dropped and the
     * flag stays true, so the next call tries again.
     */
    public void reconnectSip() {
        onSip(0, new SipWork() {
            public void run() throws Exception {
                if (mMustReconnect || mStack == null) {
                    dropStack();
                    if (!mSipConfig.areSipSettingsValid()) {
                        return;
                    }
                    mMustReconnect = false;
                    buildStack();
                }
                // The reply is handled in onResponse, which calls registered to set the online
                // state and schedule the refresh.
                register(3600);
            }
        });
    }

    /**
     * Only sets the flag; the rebuild happens on the next reconnectSip.
     */
    public void sipMustReconect() {
        mMustReconnect = true;
    }

    public void stopSip() {
        onSip(0, new SipWork() {
            public void run() throws Exception {
                dropStack();
            }
        });
    }

    public boolean makeCall(final String number) {
        // Needs a registration and no other call; compareAndSet claims CALLING at once, so a
        // second makeCall or an incoming INVITE finds the slot busy. On refusal the command-call
        // flag is cleared as well.
        if (!mConnected || !mState.compareAndSet(IDLE, CALLING)) {
            mIsCmdInitiatedCall = false;
            return false;
        }
        // Set before queuing so finish can record the called number in the history.
        mCalled = number;
        onSip(0, new SipWork() {
            public void run() throws Exception {
                try {
                    // The RTP socket is opened first for its port; audio starts only when a 2xx
                    // arrives in onResponse.
                    mAudio = new RtpAudio();
                    SipURI target = mAddresses.createSipURI(number, mSipConfig.getSipDomain());
                    // request() sets port and transport on the URI it gets, so the clone takes
                    // those while the To address keeps the plain number@domain URI.
                    Request invite = request(Request.INVITE, (SipURI) target.clone(), mAddresses.createAddress(target));
                    invite.setContent(sdp(mAudio.port()), mHeaders.createContentTypeHeader("application", "sdp"));
                    mOutgoing = mProvider.getNewClientTransaction(invite);
                    mOutgoing.sendRequest();
                } catch (Exception e) {
                    // Resets the state to IDLE and records the call before the exception goes on
                    // to onSip to be logged.
                    finish(false);
                    throw e;
                }
            }
        });
        tell("outgoingCall");
        // True means only that the INVITE was queued; a later failure ends the call through
        // finish.
        return true;
    }

    public boolean answerCall() {
        // Possible only while ringing; IN_CALL is set at once, so a CANCEL handled after this no
        // longer matches the RINGING check in onRequest.
        if (!mState.compareAndSet(RINGING, IN_CALL)) {
            return false;
        }
        onSip(0, new SipWork() {
            public void run() throws Exception {
                mAudio = new RtpAudio();
                Response ok = response(Response.OK, mInvite.getRequest(), mTag);
                ok.setContent(sdp(mAudio.port()), mHeaders.createContentTypeHeader("application", "sdp"));
                mInvite.sendResponse(ok);
                mDialog = mInvite.getDialog();
                // Audio goes to the address and port in the caller's SDP offer.
                mAudio.start(rtpTarget(mInvite.getRequest()));
            }
        });
        tell("callAccepted");
        // Queued after the answer task, so on the SIP thread mDialog is already set when it runs;
        // an empty or missing code sends nothing.
        sendDtmf(mSipConfig.getSipStrValue("sip_answer_door_dtmf"), false);
        return true;
    }

    public void endCall() {
        // The fields are copied before finish clears them. Ringing gets a 603 Decline, calling
        // gets a CANCEL of the INVITE, and in a call the hang-up keys go first with the BYE queued
        // after them. For example, code "12" with a 250 ms delay sends INFOs at 0 and 250 ms and
        // the BYE at 500 ms, on the saved dialog.
        onSip(0, new SipWork() {
            public void run() throws Exception {
                int state = mState.get();
                final Dialog dialog = mDialog;
                ServerTransaction invite = mInvite;
                ClientTransaction outgoing = mOutgoing;
                if (state == IDLE) {
                    return;
                }
                // Runs before the reply, so the state is IDLE and the call is recorded even if
                // sending throws.
                finish(false);
                if (state == RINGING) {
                    invite.sendResponse(response(Response.DECLINE, invite.getRequest(), mTag));
                } else if (state == CALLING) {
                    mProvider.getNewClientTransaction(outgoing.createCancel()).sendRequest();
                } else {
                    long byeAt = dtmf(dialog, mSipConfig.getSipStrValue("sip_hangup_dtmf"), false);
                    onSip(byeAt, new SipWork() {
                        public void run() throws Exception {
                            dialog.sendRequest(mProvider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
                        }
                    });
                }
            }
        });
    }

    public void sendDtmf(final String code, final boolean local) {
        onSip(0, new SipWork() {
            public void run() {
                // Reads mDialog on the SIP thread; with no dialog nothing is sent. When local is
                // true the key is also played on the device.
                dtmf(mDialog, code, local);
            }
        });
    }

    public void startRinging() {
        // Stays silent when muted through setIsRingtoneMuted or when IsSilentModeOn is true; a
        // null config value counts as false.
        if (mIsRingtoneMuted || Boolean.TRUE.equals(mSipConfig.getSipBoolValue("IsSilentModeOn"))) {
            return;
        }
        if (mRingtone == null) {
            mRingtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        // The ringtone is made once and reused, and play is skipped while it is already sounding.
        if (mRingtone != null && !mRingtone.isPlaying()) {
            mRingtone.play();
        }
    }

    public void stopRinging() {
        if (mRingtone != null) {
            mRingtone.stop();
            // Cleared so the next startRinging fetches the current default ringtone.
            mRingtone = null;
        }
    }

    public void resetMissedCalls() {
        mMissedCalls = 0;
    }

    public void setIsCmdInitiatedCall(boolean initiated) {
        // While true, tell sends no "call" broadcasts; finish and a refused makeCall clear it.
        mIsCmdInitiatedCall = initiated;
    }

    public void setIsKioskMode(boolean isKioskMode) {
        // Decides which activity an incoming call brings to front and which one a notification tap
        // opens.
        mIsKioskMode = isKioskMode;
    }

    public void setIsRingtoneMuted(boolean isMuted) {
        mIsRingtoneMuted = isMuted;
        if (isMuted) {
            stopRinging();
        }
    }

    public void setSipStrValue(String key, String value) {
        mSipConfig.setSipStrValue(key, value);
    }

    public void setSipBoolValue(String key, boolean value) {
        mSipConfig.setSipBoolValue(key, value);
    }

    // ---- SIP thread ----

    private ScheduledFuture<?> onSip(long delayMs, final SipWork work) {
        // All SIP-thread work goes through here; an exception is logged rather than kept silently
        // in the returned future, and the future lets the caller cancel a delayed task.
        return mSip.schedule(new Runnable() {
            public void run() {
                try {
                    work.run();
                } catch (Exception e) {
                    Log.w(TAG, "SIP: " + e);
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void buildStack() throws Exception {
        String host = mSipConfig.getSipDomain();
        int port = mSipConfig.getSipPort();
        // sip_mode true selects UDP, otherwise TCP.
        mTransport = Boolean.TRUE.equals(mSipConfig.getSipBoolValue("sip_mode")) ? "udp" : "tcp";
        // The address that reaches the controller, and a free port for this end.
        try (DatagramSocket probe = new DatagramSocket()) {
            // Connecting a UDP socket sends no packet; it only makes the system choose the local
            // interface routed to the controller and a free port, which the listening point below
            // reuses after the probe closes.
            probe.connect(InetAddress.getByName(host), port);
            mLocalIp = probe.getLocalAddress().getHostAddress();
            mLocalPort = probe.getLocalPort();
        }
        SipFactory factory = SipFactory.getInstance();
        // Selects the NIST implementation of the stack.
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        // The port and nanoTime give each rebuilt stack a new name.
        properties.setProperty("javax.sip.STACK_NAME", "elviTia-" + mLocalPort + "-" + System.nanoTime());
        mStack = factory.createSipStack(properties);
        mAddresses = factory.createAddressFactory();
        mHeaders = factory.createHeaderFactory();
        mMessages = factory.createMessageFactory();
        mProvider = mStack.createSipProvider(mStack.createListeningPoint(mLocalIp, mLocalPort, mTransport));
        // Stack events arrive on the stack's own threads; each callback below re-queues them on
        // mSip.
        mProvider.addSipListener(this);
    }

    private void dropStack() throws Exception {
        // Cancelled first so no refresh runs against a stopped stack.
        if (mRefresh != null) {
            mRefresh.cancel(false);
        }
        if (mStack == null) {
            return;
        }
        if (mConnected) {
            // Sends an unregister (Expires 0) only while registered; onResponse ignores its reply.
            register(0);
        }
        setConnected(false);
        mStack.stop();
        mStack = null;
    }

    private void register(int expires) throws Exception {
        // Request-URI is the bare domain, and To and From carry the account address; an Expires of
        // 0 removes the registration.
        Address me = mAddresses.createAddress(mAddresses.createSipURI(mSipConfig.getSipStrValue("sip_username"), mSipConfig.getSipDomain()));
        Request register = request(Request.REGISTER, mAddresses.createSipURI(null, mSipConfig.getSipDomain()), me);
        register.addHeader(mHeaders.createExpiresHeader(expires));
        try {
            mProvider.getNewClientTransaction(register).sendRequest();
        } catch (SipException e) {
            // A send failure is reported as offline and cancels the refresh before the exception
            // goes on to be logged.
            registered(null);
            throw e;
        }
    }

    private void setConnected(boolean connected) {
        mConnected = connected;
        // Broadcasts on every call, even when the state is unchanged.
        broadcast("connection", connected ? "online" : "offline");
    }

    /** A request out of any dialog, to target at the controller, from this account. */
    private Request request(String method, SipURI target, Address to) throws Exception {
        // Each request gets a new Call-ID, CSeq 1 and a new From tag, so each REGISTER refresh
        // starts a new Call-ID. The target URI is changed in place to carry the configured port
        // and transport.
        String user = mSipConfig.getSipStrValue("sip_username");
        Address me = mAddresses.createAddress(mAddresses.createSipURI(user, mSipConfig.getSipDomain()));
        target.setPort(mSipConfig.getSipPort());
        target.setTransportParam(mTransport);
        Request request = mMessages.createRequest(target, method, mProvider.getNewCallId(),
                mHeaders.createCSeqHeader(1L, method), mHeaders.createFromHeader(me, newTag()),
                mHeaders.createToHeader(to, null),
                Collections.singletonList(mHeaders.createViaHeader(mLocalIp, mLocalPort, mTransport, null)),
                mHeaders.createMaxForwardsHeader(70));
        request.addHeader(contact());
        return request;
    }

    private Response response(int code, Request request, String tag) throws Exception {
        // Busy replies pass a new tag, the other responses pass mTag; the Contact points the other
        // side at this end's listening point for later in-dialog requests.
        Response response = mMessages.createResponse(code, request);
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(tag);
        response.addHeader(contact());
        return response;
    }

    private ContactHeader contact() throws Exception {
        SipURI uri = mAddresses.createSipURI(mSipConfig.getSipStrValue("sip_username"), mLocalIp);
        uri.setPort(mLocalPort);
        uri.setTransportParam(mTransport);
        return mHeaders.createContactHeader(mAddresses.createAddress(uri));
    }

    private static String newTag() {
        // A random 32-bit value in hex, e.g. -1 gives "ffffffff"; it serves as tag and as cnonce.
        return Integer.toHexString(new Random().nextInt());
    }

    private String sdp(int rtpPort) {
        // Offers only PCMU (payload 0, 8000 Hz); e.g. port 40000 gives the line "m=audio 40000
        // RTP/AVP 0", with the local address as both origin and connection.
        return "v=0\r\no=elviTia 1 1 IN IP4 " + mLocalIp + "\r\ns=call\r\nc=IN IP4 " + mLocalIp
                + "\r\nt=0 0\r\nm=audio " + rtpPort + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
    }

    private static InetSocketAddress rtpTarget(Message message) {
        byte[] body = message.getRawContent();
        String sdp = body == null ? "" : new String(body, StandardCharsets.UTF_8);
        Matcher host = Pattern.compile("c=IN IP4 (\\S+)").matcher(sdp);
        Matcher port = Pattern.compile("m=audio (\\d+)").matcher(sdp);
        return host.find() && port.find() ? new InetSocketAddress(host.group(1), Integer.parseInt(port.group(1))) : null;
    }

    private static String callId(Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    /** Sends each key of code as a SIP INFO, sip_dtmf_delay ms apart; returns when the last is sent. */
    private long dtmf(final Dialog dialog, String code, final boolean local) {
        // Each key is scheduled on its own at i times the delay from now, and on the single thread
        // they run in order. For example "12#" at the 250 ms default is sent at 0, 250 and 500 ms,
        // and 750 is returned. Keys outside DTMF_KEYS are still sent but play no local tone.
        if (dialog == null || code == null || code.isEmpty()) {
            return 0;
        }
        String delayValue = mSipConfig.getSipStrValue("sip_dtmf_delay");
        long delay = delayValue == null || delayValue.isEmpty() ? 250 : Long.parseLong(delayValue);
        for (int i = 0; i < code.length(); i++) {
            final char key = code.charAt(i);
            onSip(i * delay, new SipWork() {
                public void run() throws Exception {
                    Request info = dialog.createRequest(Request.INFO);
                    info.setContent("Signal=" + key + "\r\nDuration=160\r\n", mHeaders.createContentTypeHeader("application", "dtmf-relay"));
                    dialog.sendRequest(mProvider.getNewClientTransaction(info));
                    if (local && DTMF_KEYS.indexOf(key) >= 0) {
                        if (mTones == null) {
                            // Made on first use at volume 80 and kept for later keys.
                            mTones = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                        }
                        mTones.startTone(DTMF_KEYS.indexOf(key), 160);
                    }
                }
            });
        }
        return code.length() * delay;
    }

    /** Ends the current call on this side and records it; missed when it rang and the caller gave up. */
    private void finish(final boolean missed) {
        // The history entry is incoming when mInvite is set, and answered when the state was
        // IN_CALL; the state must be read before it is reset to IDLE below. The main-looper part
        // stops the ringtone and clears notification 798, and for a missed call it raises the
        // count shown in notification 799.
        boolean incoming = mInvite != null;
        IDorDataHelper.getInstance().addCallToHistory(incoming, incoming ? mCaller : mCalled, mState.get() == IN_CALL);
        mState.set(IDLE);
        if (mAudio != null) {
            mAudio.stop();
        }
        mAudio = null;
        mInvite = null;
        mOutgoing = null;
        mDialog = null;
        mCaller = null;
        tell("callEnded");
        // Cleared after tell, so a command call's "callEnded" is not broadcast either.
        mIsCmdInitiatedCall = false;
        mMain.post(new Runnable() {
            public void run() {
                stopRinging();
                NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notifications.cancel(798);
                if (missed) {
                    mMissedCalls++;
                    notifyUser(799, android.R.drawable.sym_call_missed,
                            getString(R.string.missed_calls, mMissedCalls), mMissedCalls);
                }
            }
        });
    }

    private void incoming(Request invite, ServerTransaction transaction) throws Exception {
        // A second INVITE while the slot is taken gets 486 Busy with its own tag and leaves the
        // current call alone. Otherwise the caller is the user part of the From URI, and a 180
        // goes back with the tag kept for this call.
        if (!mState.compareAndSet(IDLE, RINGING)) {
            transaction.sendResponse(response(Response.BUSY_HERE, invite, newTag()));
            return;
        }
        mInvite = transaction;
        mTag = newTag();
        mCaller = ((SipURI) ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
        transaction.sendResponse(response(Response.RINGING, invite, mTag));
        tell("incomingCall");
        mMain.post(new Runnable() {
            public void run() {
                startRinging();
                notifyUser(798, android.R.drawable.sym_call_incoming, getString(R.string.incoming_call), 0);
                if (mIsKioskMode) {
                    startActivity(new Intent(IDorSipService.this, IDorMainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            }
        });
    }

    private void onRequest(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        String method = request.getMethod();
        // ACK needs no reply and no server transaction.
        if (method.equals(Request.ACK)) {
            return;
        }
        ServerTransaction transaction = event.getServerTransaction();
        if (transaction == null) {
            // The stack provides no server transaction for some requests, so one is created to
            // send the reply.
            transaction = mProvider.getNewServerTransaction(request);
        }
        if (method.equals(Request.INVITE)) {
            incoming(request, transaction);
            return;
        }
        // Every non-INVITE request gets 200 OK first, e.g. an INFO gets nothing more.
        transaction.sendResponse(mMessages.createResponse(Response.OK, request));
        // The Call-ID must match the ringing INVITE, so a CANCEL for an INVITE refused as busy
        // does not end this call; matching ones get 487 and count as missed.
        if (method.equals(Request.CANCEL) && mInvite != null && callId(request).equals(callId(mInvite.getRequest()))
                && mState.get() == RINGING) {
            mInvite.sendResponse(response(Response.REQUEST_TERMINATED, mInvite.getRequest(), mTag));
            finish(true);
        } else if (method.equals(Request.BYE) && mDialog != null && callId(request).equals(mDialog.getCallId().getCallId())) {
            finish(false);
        }
    }

    private void onResponse(ResponseEvent event) throws Exception {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        ClientTransaction transaction = event.getClientTransaction();
        // Provisional responses are ignored, and so are responses without a client transaction.
        if (transaction == null || code < 200) {
            return;
        }
        Request request = transaction.getRequest();
        // Answers a 401 or 407 once: if the request already carried credentials, a second
        // challenge falls through, and a REGISTER then goes offline while the current INVITE ends.
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                && request.getHeader(AuthorizationHeader.NAME) == null
                && request.getHeader(ProxyAuthorizationHeader.NAME) == null) {
            ClientTransaction retry = authorised(response, request);
            if (transaction == mOutgoing) {
                // Keeps mOutgoing on the live INVITE transaction so its final response, a timeout
                // and endCall's CANCEL still match it.
                mOutgoing = retry;
            }
            retry.sendRequest();
            return;
        }
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        // Replies to the unregister (Expires 0) are skipped; for others, 2xx means online and
        // anything at 300 or above means offline.
        if (method.equals(Request.REGISTER) && request.getExpires() != null && request.getExpires().getExpires() > 0) {
            registered(code < 300 ? response : null);
        } else if (method.equals(Request.INVITE) && code < 300) {
            Dialog dialog = event.getDialog();
            // The ACK for a 2xx is sent here by this end, with the INVITE's CSeq number.
            dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            // A 2xx for an INVITE that is no longer current, or that arrives when the state is not
            // CALLING (e.g. after endCall cancelled it), gets an ACK and then an immediate BYE.
            if (transaction != mOutgoing || !mState.compareAndSet(CALLING, IN_CALL)) {
                dialog.sendRequest(mProvider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
                return;
            }
            mDialog = dialog;
            mAudio.start(rtpTarget(response));
            tell("callAccepted");
        } else if (method.equals(Request.INVITE) && transaction == mOutgoing) {
            finish(false);
        }
    }

    /** The challenged request again, with a digest answer (RFC 2617) from the account. */
    private ClientTransaction authorised(Response challenge, Request request) throws Exception {
        // Computes HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri). With any qop offered
        // it answers with qop auth and nonce count 00000001, otherwise with MD5(HA1:nonce:HA2).
        // The user is sip_auth_name if set, else sip_username.
        boolean proxy = challenge.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
        // ProxyAuthenticateHeader extends WWWAuthenticateHeader, so both challenge kinds fit this
        // cast.
        WWWAuthenticateHeader asked = (WWWAuthenticateHeader) challenge.getHeader(proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        String authName = mSipConfig.getSipStrValue("sip_auth_name");
        String user = authName == null || authName.isEmpty() ? mSipConfig.getSipStrValue("sip_username") : authName;
        AuthorizationHeader answer = proxy ? mHeaders.createProxyAuthorizationHeader("Digest") : mHeaders.createAuthorizationHeader("Digest");
        answer.setUsername(user);
        answer.setRealm(asked.getRealm());
        answer.setNonce(asked.getNonce());
        answer.setURI(request.getRequestURI());
        answer.setAlgorithm("MD5");
        if (asked.getOpaque() != null) {
            answer.setOpaque(asked.getOpaque());
        }
        String ha1 = md5(user + ":" + asked.getRealm() + ":" + mSipConfig.getSipStrValue("sip_password"));
        String ha2 = md5(request.getMethod() + ":" + request.getRequestURI());
        if (asked.getQop() != null) {
            String cnonce = newTag();
            answer.setQop("auth");
            answer.setCNonce(cnonce);
            answer.setNonceCount(1);
            answer.setResponse(md5(ha1 + ":" + asked.getNonce() + ":00000001:" + cnonce + ":auth:" + ha2));
        } else {
            answer.setResponse(md5(ha1 + ":" + asked.getNonce() + ":" + ha2));
        }
        Request retry = (Request) request.clone();
        CSeqHeader cseq = (CSeqHeader) retry.getHeader(CSeqHeader.NAME);
        // The retry takes the next CSeq, and the old branch is removed so the new client
        // transaction gets its own.
        cseq.setSeqNumber(cseq.getSeqNumber() + 1);
        ((ViaHeader) retry.getHeader(ViaHeader.NAME)).removeParameter("branch");
        retry.setHeader(answer);
        return mProvider.getNewClientTransaction(retry);
    }

    private static String md5(String text) throws Exception {
        // Lowercase hex, two digits per byte: e.g. 0x0a gives "0a" and -1 gives "ff", so the
        // result is always 32 characters.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void registered(Response ok) {
        // A null response means offline with no refresh. A 2xx schedules a re-REGISTER at 90% of
        // the granted time (seconds × 900 ms): Expires 3600 gives 3,240,000 ms, 54 minutes; 3600 s
        // is assumed when there is no Expires header.
        if (mRefresh != null) {
            mRefresh.cancel(false);
        }
        setConnected(ok != null);
        if (ok != null) {
            ExpiresHeader expires = ok.getExpires();
            long seconds = expires != null ? expires.getExpires() : 3600;
            mRefresh = onSip(seconds * 900, new SipWork() {
                public void run() throws Exception {
                    register(3600);
                }
            });
        }
    }

    @Override
    public void processRequest(final RequestEvent event) {
        // Runs on a stack thread; the work is moved to the SIP thread.
        onSip(0, new SipWork() {
            public void run() throws Exception {
                onRequest(event);
            }
        });
    }

    @Override
    public void processResponse(final ResponseEvent event) {
        onSip(0, new SipWork() {
            public void run() throws Exception {
                onResponse(event);
            }
        });
    }

    @Override
    public void processTimeout(final TimeoutEvent event) {
        onSip(0, new SipWork() {
            public void run() {
                // Server-side timeouts carry no client transaction and are ignored; a REGISTER
                // timeout goes offline without a refresh, so only reconnectSip registers again.
                ClientTransaction transaction = event.getClientTransaction();
                if (transaction == null) {
                    return;
                }
                if (transaction.getRequest().getMethod().equals(Request.REGISTER)) {
                    registered(null);
                } else if (transaction == mOutgoing) {
                    finish(false);
                }
            }
        });
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        onSip(0, new SipWork() {
            public void run() {
                // Any transport I/O error marks the account offline and cancels the refresh.
                registered(null);
            }
        });
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    // ---- screens ----

    private void broadcast(final String type, final String message) {
        // Sent from the main looper, and only receivers holding that permission receive it.
        mMain.post(new Runnable() {
            public void run() {
                sendBroadcast(new Intent("ElviTiaSipEvent").putExtra("type", type).putExtra("message", message),
                        Manifest.permission.C2D_MESSAGE);
            }
        });
    }

    /** A "call" event, except for the call the controls screen placed to the command server. */
    private void tell(String message) {
        if (!mIsCmdInitiatedCall) {
            broadcast("call", message);
        }
    }

    private void notifyUser(int id, int icon, String text, int number) {
        // The channel is created on each call from Android O on; creating one that already exists
        // changes nothing.
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent open = new Intent(this, mIsKioskMode ? IDorMainActivity.class : MainActivity.class);
        // The PendingIntent request code is the notification id, so 798 and 799 keep separate
        // intents; a tap opens the kiosk or the normal activity and clears the notification.
        notifications.notify(id, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setNumber(number)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
