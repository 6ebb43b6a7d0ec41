/*
 * Sends relay commands and reads back relay states. Commands flagged isDca go out as DTMF tones
 * over the active SIP call. Other commands go to network controllers through a background task:
 * over a raw socket, or through HttpURLConnection for kCmdWrIDMP. init collects one status request
 * per distinct controller host and port, onFragmentActivated runs them, and each parsed XML reply
 * updates isSwitchOn on the switch commands before the listener refreshes. The send methods
 * rebuild the shared mWrCmdUrls under mLock and start a new task, which copies the list under the
 * same lock.
 */
package com.elviTia.elviTia.controlsFragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import com.elviTia.elviTia.IDorApp;
import com.elviTia.elviTia.R;
import com.elviTia.elviTia.SipOnUiThreadHelper;
import com.elviTia.elviTia.settings.IDorCmdDetails;
import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.utils.DialogsHolder;
import com.elviTia.elviTia.utils.GuiUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class CommandsSender {

	private static String TAG = "CommandsSender";

	/**
	 * Set just before each task starts, because onPreExecute reads it as the progress dialog text.
	 */
	public String mProgressMessage;

	private Context mContext;

	/**
	 * Holds only the most recently started task, so onFragmentDeactivated cancels only that one.
	 */
	private AsyncTask< String, Void, Long > mWrConn;

	/**
	 * Requests for the next task. For the socket path each entry's requestString is a complete raw
	 * HTTP request; for kCmdWrIDMP it is a path appended to the URL. The send methods modify it
	 * under mLock.
	 */
	public List< IDorCmdDetails > mWrCmdUrls = new ArrayList< IDorCmdDetails >();

	public List< IDorCmdDetails > mBtnCmds;

	public List< IDorCmdDetails > mSwitchCmds;

	private static CommandsSender mInstance;

	private final Object mLock = new Object();

	private IControlsListener mListener;

	/**
	 * True only when microphone usage was not allowed when the call was placed, and endCall hangs
	 * up only in that case.
	 */
	private boolean mIsCmdInitiatedCall = false;

	private CommandsSender()
	{
	}

	public static CommandsSender getInstance()
	{
		if ( mInstance == null )
		{
			mInstance = new CommandsSender();
		}

		return mInstance;
	}

	/**
	 * Must run before onFragmentActivated and the send methods, since they use mContext and the
	 * command lists loaded here.
	 */
	public void init( Context context )
	{
		mContext = context;
		// Cleared so that calling init again does not add duplicate status requests.
		mWrCmdUrls.clear();
		mBtnCmds = IDorDataHelper.getInstance().getButtonCmds();
		mSwitchCmds = IDorDataHelper.getInstance().getSwitchCmds();

		// collect one status request for every WR controller used by the switch commands
		if ( mSwitchCmds != null )
		{
			for ( IDorCmdDetails current : mSwitchCmds )
			{
				if ( !current.isDca )
				{
					if ( ( current.controllerHost != null ) && ( current.controllerHost.length() > 0 ) )
					{
						// Deduplicates by host and port. For example, two switches on relays 1 and
						// 2 of one controller produce a single request, and its reply updates
						// both.
						boolean bFoundHost = false;

						for ( IDorCmdDetails wrUrlSource : mWrCmdUrls )
						{
							if ( wrUrlSource.controllerHost.equals( current.controllerHost ) && wrUrlSource.controllerPort.equals( current.controllerPort ) )
							{
								bFoundHost = true;
								break;
							}

						}

						if ( !bFoundHost )
						{
							// there was no such host, we store this information
							if ( current.relayType == IDorCmdDetails.CmdWrType.kCmdWrIDM )
								current.requestString = "GET /state.xml?noReply=0 HTTP/1.1\r\n\r\n";
							else
								current.requestString = "/p/mob.xml";
							mWrCmdUrls.add( current );
						}
					}
				}
			}
		}
	}

	public void onFragmentActivated( IControlsListener listener )
	{
		mListener = listener;
		// No task and no dialog when there is no network controller to query.
		if ( mWrCmdUrls.size() > 0 )
		{
			mProgressMessage = mContext.getString( R.string.cmd_connecting_to_wrs );
			mWrConn = new WrConnections().execute( "Start" );
		}
	}

	public void onFragmentDeactivated()
	{
		if ( mWrConn != null )
		{
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so neither the
			// toast nor the list refresh runs; onCancelled only dismisses the progress dialog.
			mWrConn.cancel( true );
		}
		mListener = null;
	}

	public void onSwitchSendCommand( String name, boolean turnOn )
	{
		IDorApp.sendReport( TAG, "Gui", "Cmd", "Send Switch Cmd" );
		// Every command with a matching name is handled, because the loop does not stop at the
		// first match.
		for ( IDorCmdDetails current : mSwitchCmds )
		{
			if ( name.equals( current.name ) )
			{
				if ( current.isDca )
				{
					// we have dtmf
					SipOnUiThreadHelper sipHelper = SipOnUiThreadHelper.getInstance();
					// With no active call a DTMF command is dropped silently.
					if ( sipHelper.isSipInCall() )
					{
						if ( turnOn )
						{
							sipHelper.sendDtmf( current.dtmfOn, false );
						}
						else
						{
							sipHelper.sendDtmf( current.dtmfOff, false );
						}
					}
				}
				else
				{
					// we have WR
					synchronized ( mLock )
					{
						// Replaces any pending status requests, so the task sends only this
						// command, plus a status request for IDMP.
						mWrCmdUrls.clear();
						String relayNumber = "1";
						if ( current.controllerRelay != null )
							relayNumber = current.controllerRelay;
						String urlToCall = "";

						if ( turnOn )
						{
							if ( current.relayType == IDorCmdDetails.CmdWrType.kCmdWrIDMP )
							{
								urlToCall = "/api/relay/" + relayNumber + "/on";
								current.requestString = urlToCall;
								mWrCmdUrls.add( current );
								// If cloning fails the method returns before starting a task, so
								// the command is not sent.
								if ( !addIdmpCmdStatusRequest( current ) )
									return;
							}
							else
							{
								// For example, relay "2" switched on gives "GET
								// /state.xml?relay2State=1&noReply=0 HTTP/1.1\r\n\r\n". The reply
								// is the state XML, so the task parses it and refreshes the switch
								// states.
								urlToCall = "GET /state.xml?relay" + relayNumber + "State=1&noReply=0 HTTP/1.1\r\n\r\n";
								current.requestString = urlToCall;
								mWrCmdUrls.add( current );
							}
						}
						else
						{
							if ( current.relayType == IDorCmdDetails.CmdWrType.kCmdWrIDMP )
							{
								urlToCall = "/api/relay/" + relayNumber + "/off";
								current.requestString = urlToCall;
								mWrCmdUrls.add( current );
								if ( !addIdmpCmdStatusRequest( current ) )
									return;
							}
							else
							{
								urlToCall = "GET /state.xml?relay" + relayNumber + "State=0&noReply=0 HTTP/1.1\r\n\r\n";
								current.requestString = urlToCall;
								mWrCmdUrls.add( current );
							}
						}
					}
					// Set before execute because onPreExecute reads it on the UI thread.
					mProgressMessage = mContext.getString( R.string.cmd_sending_cmd_to_wrs );
					mWrConn = new WrConnections().execute( "Start" );
				}

			}
		}
	}

	public void onBtnSendCommand( String name )
	{
		IDorApp.sendReport( TAG, "Gui", "Cmd", "Send Btn Cmd" );
		for ( IDorCmdDetails current : mBtnCmds )
		{
			if ( name.equals( current.name ) )
			{
				if ( current.isDca )
				{
					// we have dtmf
					SipOnUiThreadHelper sipHelper = SipOnUiThreadHelper.getInstance();
					if ( sipHelper.isSipInCall() )
						sipHelper.sendDtmf( current.dtmfOn, false );
				}
				else
				{
					// we have WR
					synchronized ( mLock )
					{
						mWrCmdUrls.clear();
						String relayNumber = "1";
						if ( current.controllerRelay != null )
							relayNumber = current.controllerRelay;
						String urlToCall = "";

						// An IDMP button always uses the "/on" path.
						if ( current.relayType == IDorCmdDetails.CmdWrType.kCmdWrIDMP )
						{
							urlToCall = "/api/relay/" + relayNumber + "/on";
							current.requestString = urlToCall;
							mWrCmdUrls.add( current );
							if ( !addIdmpCmdStatusRequest( current ) )
								return;
						}
						else
						{
							// Buttons send State=2, whereas switches send 1 or 0.
							urlToCall = "GET /state.xml?relay" + relayNumber + "State=2&noReply=0 HTTP/1.1\r\n\r\n";
							current.requestString = urlToCall;
							mWrCmdUrls.add( current );
						}
					}

					mProgressMessage = mContext.getString( R.string.cmd_sending_cmd_to_wrs );
					mWrConn = new WrConnections().execute( "Start" );
				}

			}
		}
	}

	/**
	 * Adds a "/p/mob.xml" status request for the same controller. It uses a clone so the command
	 * entry keeps its own requestString. Returns false only when cloning fails. The nested lock on
	 * mLock is reentrant when called from inside the send methods.
	 */
	private boolean addIdmpCmdStatusRequest( IDorCmdDetails current )
	{
		IDorCmdDetails cloned;
		try
		{
			cloned = ( IDorCmdDetails )current.clone();
		}
		catch ( CloneNotSupportedException e )
		{
			e.printStackTrace();
			return false;
		}
		cloned.requestString = "/p/mob.xml";
		synchronized ( mLock )
		{
			mWrCmdUrls.add( cloned );
		}
		return true;
	}

	public void callCmdServer()
	{
		IDorApp.sendReport( TAG, "Gui", "Cmd", "Call Cmd Server" );
		SipOnUiThreadHelper sipHelper = SipOnUiThreadHelper.getInstance();
		// The helper's flag is always set to true, but the local flag only when microphone usage
		// is not allowed.
		if ( !GuiUtils.isMicrophoneUsageAllowed( ( Activity )mContext ) )
		{
			mIsCmdInitiatedCall = true;
		}
		sipHelper.setIsCmdInitiatedCall( true );
		String number = IDorDataHelper.getInstance().getSipCfgValueForKey( "sip_cmd_server_msn" );
		// Without a configured "sip_cmd_server_msn" no call is placed, and both flags are reset so
		// endCall does nothing.
		if ( ( number != null ) && ( number.length() != 0 ) )
		{
			SipOnUiThreadHelper.getInstance().makeCall( number );
		}
		else
		{
			Toast.makeText( mContext, R.string.cmd_srv_not_defined_err_msg, Toast.LENGTH_LONG ).show();
			mIsCmdInitiatedCall = false;
			sipHelper.setIsCmdInitiatedCall( false );
		}
	}

	public void endCall()
	{
		SipOnUiThreadHelper sipHelper = SipOnUiThreadHelper.getInstance();
		// Hangs up only calls marked by callCmdServer.
		if ( mIsCmdInitiatedCall )
		{
			sipHelper.endCall();
			mIsCmdInitiatedCall = false;
			sipHelper.setIsCmdInitiatedCall( false );
		}
	}

	private class WrConnections extends AsyncTask< String, Void, Long >
	{
		/**
		 * Counters are reset in onPreExecute, incremented in doInBackground and compared in
		 * onPostExecute.
		 */
		private int numOkConnections;

		private int numAllConnections;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			numOkConnections = 0;
			numAllConnections = 0;

			// If a dialog is already showing, for example from a task still running, it is reused.
			// The first task to finish dismisses it.
			if ( DialogsHolder.isShowing( "CommandSenderDialog" ) )
				return;
			ProgressDialog progressDialog = new ProgressDialog( mContext, R.style.ElviTiaCmdDialogStyle );
			progressDialog.setMessage( mProgressMessage );
			progressDialog.setCanceledOnTouchOutside( false );
			progressDialog.setCancelable( false );
			DialogsHolder.addDialogToCollection( "CommandSenderDialog", progressDialog );
			progressDialog.show();
		}

		@Override
		protected void onPostExecute( Long result )
		{
			DialogsHolder.dismissDialog( "CommandSenderDialog" );

			// Any failed request shows the toast. For example, with 3 requests and 2 succeeding,
			// the toast appears and the list still refreshes.
			if ( numOkConnections != numAllConnections )
				Toast.makeText( mContext, R.string.cmd_could_not_connect_to_wr, Toast.LENGTH_LONG ).show();

			if ( ( numOkConnections > 0 ) && ( mListener != null ) )
				mListener.refreshListView();
			super.onPostExecute( result );
		}

		@Override
		protected void onCancelled( Long result )
		{
			DialogsHolder.dismissDialog( "CommandSenderDialog" );
			super.onCancelled( result );
		}

		@Override
		protected Long doInBackground( String... params )
		{
			List< IDorCmdDetails > urls;
			synchronized ( mLock )
			{
				// The copy lets the send methods clear and refill mWrCmdUrls while this loop runs.
				urls = new ArrayList< IDorCmdDetails >( mWrCmdUrls );
			}
			for ( IDorCmdDetails current : urls )
			{
				// Counted before the try block, so every failure still counts toward the total.
				numAllConnections++;
				HttpURLConnection connection = null;
				Socket socket = null;
				PrintWriter out = null;
				BufferedReader in = null;
				int port = 80;
				boolean needToReadFromSocket = false;
				try
				{
					if ( current.controllerPort != null )
					{
						// An empty or non-positive port keeps the default 80.
						if ( ( current.controllerPort.length() > 0 ) && ( Integer.parseInt( current.controllerPort ) > 0 ) )
							port = Integer.parseInt( current.controllerPort );
					}

					URL url = null;
					InetSocketAddress addr = null;
					String lHost = current.controllerHost.replaceAll( "http://", "" );
					lHost = lHost.replaceAll( "/", "" );
					if ( current.relayType == IDorCmdDetails.CmdWrType.kCmdWrIDMP )
					{
						url = new URL( "http://" + lHost + ":" + port + current.requestString );
						connection = ( HttpURLConnection )url.openConnection();
						connection.setReadTimeout( 10000 /* milliseconds */);
						connection.setConnectTimeout( 15000 /* milliseconds */);
						connection.setRequestMethod( "GET" );
						connection.setDoInput( true );
						// The Basic header is added only when a password is set.
						if ( ( current.controllerPass != null ) && ( current.controllerPass.length() > 0 ) )
						{
							// we need to add Authorization Basic header
							connection.setRequestProperty( "Authorization", "Basic " +
							        Base64.encodeToString( ( current.controllerUser + ":" + current.controllerPass ).getBytes(), Base64.NO_WRAP ) );
						}
						connection.connect();
						// Any response other than 200 leaves numOkConnections unchanged, so it
						// counts as a failure.
						if ( connection.getResponseCode() == HttpURLConnection.HTTP_OK )
						{
							// A command reply counts as success without parsing; only a status
							// reply is read and parsed below.
							if ( current.requestString.contains( "mob.xml" ) )
							{
								// idmp status response
								in = new BufferedReader( new InputStreamReader( ( InputStream )connection.getContent() ) );
								needToReadFromSocket = true;
							}
							else
							{
								// idmp cmd response
								numOkConnections++;
							}
						}

					}
					else
					{

						addr = new InetSocketAddress( lHost, port );
						socket = new Socket();
						socket.setKeepAlive( false );
						socket.setSoTimeout( 3000 );
						socket.connect( addr, 3000 );
						out = new PrintWriter( new OutputStreamWriter( socket.getOutputStream() ) );

						if ( ( current.controllerPass == null ) || ( current.controllerPass.length() <= 0 ) )
						{
							out.print( current.requestString );
						}
						else
						{
							// strip the closing empty line and append the Authorization header instead
							out.print( current.requestString.substring( 0, current.requestString.length() - 2 ) );
							String userPass = current.controllerUser + ":" + current.controllerPass;
							// An IDM controller with no user name gets "none" as the user.
							if ( ( current.relayType == IDorCmdDetails.CmdWrType.kCmdWrIDM ) &&
							        ( ( current.controllerUser == null ) || ( current.controllerUser.length() == 0 ) ) )
							{
								userPass = "none:" + current.controllerPass;
							}
							out.print( "Authorization: Basic " + Base64.encodeToString( ( userPass ).getBytes(), Base64.NO_WRAP ) + "\r\n\r\n" );
						}
						out.flush();
						in = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
						needToReadFromSocket = true;
					}
					// Reads until the peer closes the stream. A socket read over 3 seconds throws
					// IOException, which counts as a failure. Lines are joined without separators
					// before XML parsing.
					if ( needToReadFromSocket )
					{
						String response = "";
						String s;
						while ( ( s = in.readLine() ) != null )
						{
							response = response + s;
						}
						DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
						// Entity references in the controller reply are not expanded.
						domFactory.setExpandEntityReferences( false );
						Document doc = domFactory.newDocumentBuilder().parse( new ByteArrayInputStream( response.getBytes( "UTF-8" ) ) );

						// update the switch states of all commands using the same controller
						for ( int i = 0; i < doc.getChildNodes().item( 0 ).getChildNodes().getLength(); i++ )
						{
							Node node = doc.getChildNodes().item( 0 ).getChildNodes().item( i );
							for ( IDorCmdDetails switchCmd : mSwitchCmds )
							{
								if ( !current.controllerHost.equals( switchCmd.controllerHost ) )
									continue;
								if ( !current.controllerPort.equals( switchCmd.controllerPort ) )
									continue;
								if ( current.relayType == IDorCmdDetails.CmdWrType.kCmdWrIDMP )
								{
									if ( !node.getNodeName().equals( "state" ) )
										continue;
									// comma separated relay states, the first one belongs to relay 1
									StringTokenizer tokenizer = new StringTokenizer( node.getTextContent(), "," );
									int relay = 1;
									while ( tokenizer.hasMoreElements() )
									{
										String state = tokenizer.nextToken();
										if ( String.valueOf( relay ).equals( switchCmd.controllerRelay ) )
											switchCmd.isSwitchOn = state.equals( "1" );
										relay++;
									}
								}
								else if ( ( "relay" + switchCmd.controllerRelay + "state" ).equals( node.getNodeName() ) )
								{
									switchCmd.isSwitchOn = node.getTextContent().equals( "1" );
								}
							}
						}
						// Counted as success only after the whole reply has been parsed.
						numOkConnections++;
					}
				}
				catch ( UnknownHostException e1 )
				{
					e1.printStackTrace();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
				catch ( ParserConfigurationException e )
				{
					e.printStackTrace();
				}
				catch ( SAXException e )
				{
					e.printStackTrace();
				}
				finally
				{
					// Closes whatever was opened for this request before the loop moves to the
					// next controller.
					if ( null != in )
						try
						{
							in.close();
						}
						catch ( IOException e )
						{}
					if ( null != out )
						out.close();
					if ( null != socket )
						try
						{
							socket.close();
						}
						catch ( IOException e )
						{}
					if ( null != connection )
						connection.disconnect();
				}

			}
			// The result is constant, and onPostExecute relies only on the counters.
			return 1L;
		}
	}
}
