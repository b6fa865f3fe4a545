/*
 * Stores a PIN and phone numbers and sends call, call-status, hang-up, SMS and connectivity-test
 * requests through ServerConnection on a background thread, then shows the server's reply.
 * startApp loads settings and the PIN from two record stores and builds every screen in initUi. It
 * then opens the language list on a first run, the PIN box if the stored PIN is not valid, or the
 * main form. commandAction dispatches on the current Displayable; request commands set requestType
 * and start a new thread that runs run(). requestThread and cancelled are shared with that thread
 * so stale or cancelled results are dropped, and settings are written before each call or SMS and
 * on quit.
 */
package prinoRio;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class midOdorik extends MIDlet implements Runnable, CommandListener
{
	// UI
	private Form     mainForm,infoForm,resultForm,messageForm,noticeForm,smsForm;
	private List     languageList;
	/**
	 * Four rows: HTTP and Socket choose the transport, row 2 opens a notice, and row 3 runs the
	 * connectivity test (request type 4).
	 */
	private List     connectionList;
	private TextBox  pinBox;
	private TextField numberField,secondNumberField,smsNumberField,smsTextField;
	private Command  okCommand,backCommand,exitCommand,helpCommand,swapCommand,clearCommand,checkCommand,hangUpCommand,protocolCommand,pinCommand;
	private Command  callCommand,languageCommand,smsCommand,sendCommand;
	private Display display;

	// state
	private boolean firstRun=false,pinInvalid=false,cancelled=false;
	private String smsNumber="";
	private String number="";
	private String secondNumber="";
	private String pin="";
	private String smsText="";
	
	/**
	 * Screens to return to from the message, notice and result forms and from the PIN box; each
	 * setter replaces null with mainForm.
	 */
	private Displayable messageReturn,noticeReturn,resultReturn,pinBackTarget,pinOkTarget;
	/**
	 * Command replayed through commandAction once a valid PIN is confirmed; null means just return
	 * to pinOkTarget.
	 */
	private Command pendingCommand;
	/**
	 * Time in milliseconds of the last user action, exposed through getLastActivity.
	 */
	private long lastActivity;
	private Timer timer;
	private IdleTimeoutTask idleTask;

	/**
	 * Kind of request run() sends: 0 call, 1 call status, 2 hang up, 3 SMS, 4 connectivity test.
	 */
	private int requestType=0;
	/**
	 * Newest worker thread; a worker whose reference no longer matches drops its result.
	 */
	private Thread requestThread;

	public midOdorik()
	{
	}

	public final void touch()
	{
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Creates new commands and screens on every call, so running it again after a language change
	 * relabels everything. The text fields start from number, secondNumber and smsNumber, so
	 * loadSettings must run first.
	 */
	private void initUi()
	{
		callCommand       = new Command(Strings.getText(6),Command.OK,0);
		okCommand         = new Command(Strings.getText(0),Command.OK,0);
		backCommand       = new Command(Strings.getText(1),Command.BACK,0);
		exitCommand       = new Command(Strings.getText(2),Command.BACK,3);
		helpCommand       = new Command(Strings.getText(15),Command.HELP,2);
		swapCommand       = new Command(Strings.getText(16),Command.OK,2);
		languageCommand   = new Command(Strings.getText(10),Command.OK,2);
		clearCommand      = new Command(Strings.getText(22),Command.OK,2);
		checkCommand      = new Command(Strings.getText(27),Command.OK,2);
		hangUpCommand     = new Command(Strings.getText(28),Command.OK,0);
		smsCommand        = new Command(Strings.getText(29),Command.OK,2);
		sendCommand       = new Command(Strings.getText(30),Command.OK,0);
		protocolCommand   = new Command(Strings.getText(36),Command.OK,2);
		pinCommand        = new Command(Strings.getText(35),Command.OK,2);
		
		mainForm=new Form(Strings.getText(7));
		numberField=new TextField(Strings.getText(3),number,20,TextField.PHONENUMBER);
		secondNumberField=new TextField(Strings.getText(4),secondNumber,20,TextField.PHONENUMBER);
		// The second number field is appended first, so it sits above the first number field.
		mainForm.append(secondNumberField);
		mainForm.append(numberField);
		mainForm.addCommand(clearCommand);
		mainForm.addCommand(swapCommand);
		mainForm.addCommand(smsCommand);
		mainForm.addCommand(checkCommand);
		mainForm.addCommand(languageCommand);
		mainForm.addCommand(pinCommand);
		mainForm.addCommand(protocolCommand);
		mainForm.addCommand(helpCommand);
		mainForm.addCommand(exitCommand);
		mainForm.addCommand(callCommand);
		mainForm.setCommandListener(this);
	
		
		smsForm=new Form(Strings.getText(29));
		smsNumberField=new TextField(Strings.getText(31),smsNumber,20,TextField.PHONENUMBER);
		smsTextField=new TextField(Strings.getText(33),"",160,TextField.ANY);

		smsForm.append(smsNumberField);
		smsForm.append(smsTextField);

		smsForm.addCommand(clearCommand);
		smsForm.addCommand(backCommand);
		smsForm.addCommand(sendCommand);
	
		smsForm.setCommandListener(this);

		infoForm=new Form(Strings.getText(12));
		infoForm.append(Strings.getText(13));
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);

		languageList=new List(Strings.getText(10),List.IMPLICIT);
		for(int i=0; i<Strings.getLanguageCount(); i++) languageList.append(Strings.getLanguageName(i),null);
		languageList.setSelectedIndex(Strings.getLanguageIndex(), true);
		languageList.addCommand(backCommand);
		languageList.setCommandListener(this);

		messageForm=new Form(Strings.getText(18));
		messageForm.addCommand(okCommand);
		messageForm.setCommandListener(this);

		noticeForm=new Form(Strings.getText(15));
		noticeForm.addCommand(okCommand);
		noticeForm.setCommandListener(this);

		connectionList=new List(Strings.getText(36),List.IMPLICIT);
		connectionList.append("HTTP",null);
		connectionList.append("Socket",null);
		connectionList.append(Strings.getText(15),null);
		connectionList.append(Strings.getText(38),null);
		// Preselects the row of the transport currently in use.
		if (ServerConnection.useSocket) connectionList.setSelectedIndex(1,true);
		else connectionList.setSelectedIndex(0,true);
		connectionList.addCommand(backCommand);
		connectionList.setCommandListener(this);

		pinBox=new TextBox(Strings.getText(8),pin,15,TextField.PHONENUMBER);
		pinBox.addCommand(okCommand);
		pinBox.addCommand(backCommand);
		pinBox.setCommandListener(this);

		// One handler instance serves both editable forms.
		ItemStateHandler listener = new ItemStateHandler(this);
		mainForm.setItemStateListener(listener);
		smsForm.setItemStateListener(listener);		
	}

	private void showMessage(String text, Displayable back)
	{
		// Clears the previous text before showing the new one; OK on messageForm returns to
		// messageReturn.
		for(int i=0; i<messageForm.size(); i++) messageForm.delete(i);
		messageForm.append(text);
		messageReturn=back;
		if (messageReturn==null) messageReturn=mainForm;			
		show(messageForm);
	}

	private void showNotice(String text, Displayable back)
	{
		for(int i=0; i<noticeForm.size(); i++) noticeForm.delete(i);
		noticeForm.append(text);
		noticeReturn=back;
		if (noticeReturn==null) noticeReturn=mainForm;			
		show(noticeForm);
	}

	private void showResult(String text, Displayable back)
	{
		// run() creates a new resultForm just before each call, so only the current reply is
		// shown.
		resultForm.append(text);
		resultReturn=back;
		if (resultReturn==null) resultReturn=mainForm;			
		show(resultForm);
	}

	/**
	 * Replaces the last four characters with asterisks, e.g. "1234567890" becomes "123456****";
	 * strings shorter than four come back unchanged.
	 */
	private static String maskPin(String p) {
		if (p.length()>=4) return p.substring(0,p.length()-4)+"****"; else return p;
	}

	private void showPinEntry(Displayable back, Displayable ok, Command cmd) {
		if (back==null) pinBackTarget=mainForm; else pinBackTarget=back;
		if (ok==null) pinOkTarget=mainForm; else pinOkTarget=ok;
		pendingCommand=cmd;
		pinInvalid=false;
		if (pin.length()>0) {
			// show the masked PIN; fall back to the plain PIN if the box did not accept it
			String mpin=maskPin(pin);
			try { pinBox.setString(mpin); } catch (Exception e) {}
			// If the phone-number box threw or altered the masked text, the plain PIN is shown
			// instead so the box never holds a mismatched value.
			if (pinBox.getString().compareTo(mpin)!=0) pinBox.setString(pin);
		}
		show(pinBox);
	}
	
	protected void startApp()
	{
		if (display == null)
			display = Display.getDisplay(this);
		lastActivity = System.currentTimeMillis();
		if (timer != null) timer.cancel();
		timer = new Timer();
		idleTask = new IdleTimeoutTask(this);
		// The idle task first runs after one hour and then every 30 seconds; each start cancels
		// any earlier timer.
		timer.schedule(idleTask, 3600000, 30000);
		loadSettings();
		loadPin();
		initUi();
		// A PIN is usable only with 10 or 13 characters and no asterisk; a stored masked value
		// like "123456****" counts as invalid.
		pinInvalid=(pin.length()!=10)&&(pin.length()!=13)||pin.indexOf('*')!=-1;
		if (firstRun) show(languageList);
		else
			if (pinInvalid) { showPinEntry(mainForm,mainForm,null); }
			else show(mainForm);
	}

	protected void pauseApp()
	{
		lastActivity = System.currentTimeMillis();
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	private void show(Displayable d) 
	{
		display.setCurrent(d);
	}

	public final void quit()
	{
		// Assumes startApp has run, since it creates the timer.
		timer.cancel();
		timer = null;
		idleTask = null;
		ServerConnection.socketConnection = null;
		ServerConnection.httpConnection = null;
		try
		{
		    if ( ServerConnection.inputStream != null)
		        ServerConnection.inputStream.close();
		}
		catch (Exception e)
		{
		}

		// While firstRun is still set, nothing is written, so the settings store stays empty and
		// the next start is again a first run.
		if (!firstRun)
		{
			saveSettings();
			savePin();
		}
		destroyApp(true);
		notifyDestroyed();
	}
		

    public void commandAction(Command c, Displayable d)
 	{
 	  touch();
		// Exit is handled before the screen dispatch, so it works on every screen that carries it.
		if (c==exitCommand) { quit(); return; }

		if (d==mainForm)
		{
			if (c==callCommand)
			{
				// Without a 10- or 13-character PIN, the PIN box opens with callCommand pending; a
				// valid OK there replays this command on mainForm.
				if (((pin.length()==10)||(pin.length()==13))) 
				{
					if (numberField.size()==0) showMessage(Strings.getText(20),mainForm);
					else
					if (secondNumberField.size()==0) showMessage(Strings.getText(21),mainForm);
					else
					{
						// saveSettings reads the fields back, so it runs before the numbers change.
						saveSettings();
						number=numberField.getString();
						secondNumber=secondNumberField.getString();
						// A leading plus becomes "00", e.g. "+420123" turns into "00420123";
						// charAt(0) is safe because both fields were checked as non-empty.
						if (number.charAt(0)=='+') number="00"+number.substring(1);
						if (secondNumber.charAt(0)=='+') secondNumber="00"+secondNumber.substring(1);

						show(infoForm);
						cancelled=false;
						// The info screen stays visible while the worker runs, and its Back sets
						// cancelled.
						requestType=0;
						(requestThread=new Thread(this)).start();
					}
				} else { showPinEntry(mainForm,mainForm,callCommand); }
			}

			if (c==swapCommand)
			{
				String tmp=numberField.getString();
				numberField.setString(secondNumberField.getString());
				secondNumberField.setString(tmp);
			}

			if (c==helpCommand) showNotice(Strings.getText(26),mainForm);

			if (c==languageCommand) show(languageList);

			if (c==protocolCommand)
			{
				// The row of the active transport gets the suffix text 39 appended.
				if (ServerConnection.useSocket) connectionList.set(0,"HTTP",null); else
					connectionList.set(0,"HTTP ("+Strings.getText(39)+")",null);
				if (!ServerConnection.useSocket) connectionList.set(1,"Socket",null); else
					connectionList.set(1,"Socket ("+Strings.getText(39)+")",null);
				show(connectionList);
			}

			// Clear empties only the second number field.
			if (c==clearCommand) { secondNumberField.setString(""); }

			if (c==pinCommand) { showPinEntry(mainForm,mainForm,null); }

			if (c==checkCommand)
			{
				// Same PIN rule as the call command; the status check sends only the PIN.
				if (((pin.length()==10)||(pin.length()==13))) 
				{
					show(infoForm);
					cancelled=false;
					requestType=1;
					(requestThread=new Thread(this)).start();
				} else { showPinEntry(mainForm,mainForm,checkCommand); }
			}

			if (c==smsCommand) show(smsForm);
		}

		else if (d==smsForm)
		{
			if (c==backCommand) show(mainForm);

			if (c==clearCommand) smsNumberField.setString("");

			if (c==sendCommand)
			{
				if (((pin.length()==10)||(pin.length()==13))) 
				{
					if (smsTextField.size()==0) showMessage(Strings.getText(34),smsForm);
					else if (smsNumberField.size()==0) showMessage(Strings.getText(32),smsForm);
					else
					{
						saveSettings();
						smsNumber=smsNumberField.getString();
						// The number was checked as non-empty, so the plus-to-"00" rewrite cannot
						// fail.
						if (smsNumber.charAt(0)=='+') smsNumber="00"+smsNumber.substring(1);
						smsText=smsTextField.getString();

						show(infoForm);
						cancelled=false;
						requestType=3;
						(requestThread=new Thread(this)).start();
					}
				} else { showPinEntry(smsForm,smsForm,sendCommand); }
			}
		}

		else if (d==infoForm)
		{
			  if (c==backCommand)
			  {
				  // Only hides the request: the worker still completes it, but cancelled makes it
				  // drop the result.
				  cancelled=true;
					show(mainForm);
				}
		}

		else if (d==resultForm)
		{
			  if ((c==okCommand)||(c==backCommand)) show(resultReturn);
			  // Hangup exists only on a result form built from a status reply that began with 'A'.
			  if (c==hangUpCommand)
			  {
			  	show(infoForm);
			  	cancelled=false;
			  	requestType=2;
			  	(requestThread=new Thread(this)).start();
				}
		}

		else if (d==languageList)
		{
			  if (c==backCommand)
			  {
					// Backing out of the language choice on a first run exits without saving
					// anything.
					if (firstRun) quit();
					else
						show(mainForm);
				}
			  if ((c==List.SELECT_COMMAND))
			  {
			  	// Rebuilds the screens only when the language actually changed.
			  	if (languageList.getSelectedIndex()!=Strings.getLanguageIndex()) {
			  		Strings.setLanguageIndex(languageList.getSelectedIndex());
			  		initUi();
			  	}
					// Must run before firstRun is cleared, so the first save adds record 1 and
					// later saves overwrite it.
					saveSettings();
				  firstRun=false;
				  if (pinInvalid) { showPinEntry(mainForm,mainForm,null); }
				  else
				    show(mainForm);
				}
		}
		else if (d==connectionList)
		{
			  if (c==backCommand) show(mainForm);

				if (c==List.SELECT_COMMAND)
				{
					// Index 2 opens a notice that returns to this list, index 3 starts the test,
					// and indexes 0 and 1 set the transport.
					if (connectionList.getSelectedIndex()==2) showNotice(Strings.getText(37),connectionList); else
					if (connectionList.getSelectedIndex()==3)
					{
						show(infoForm);
						cancelled=false;
						requestType=4;
						(requestThread=new Thread(this)).start();
					} else
					{
						// Row 1 selects sockets and row 0 selects HTTP; the choice is stored at
						// once.
						ServerConnection.useSocket=connectionList.getSelectedIndex()==1;
						saveSettings();
			  		show(mainForm);					
					}
				}
		}

		else if (d==messageForm)
		{
		  show(messageReturn);
		}

		else if (d==noticeForm)
		{
		  show(noticeReturn);
		}
		else if (d==pinBox) 
		{
			if (c==backCommand) show(pinBackTarget); else
			if (c==okCommand) 
			{
				String npin=pinBox.getString();
				// Entries without 10 or 13 characters are rejected with text 19, and the PIN box
				// stays reachable from the message.
				if ((npin.length()!=10)&&(npin.length()!=13)) showMessage(Strings.getText(19),pinBox); 
				else
				{
					String mask=maskPin(pin);
					// Input with an asterisk is accepted only when it equals the masked current
					// PIN, meaning the PIN is unchanged and kept as is.
					if ((npin.indexOf('*')!=-1)&&(npin.compareTo(mask)!=0)) { showMessage(Strings.getText(19),pinBox); return; }
					if (npin.indexOf('*')==-1) pin=npin;
					savePin();
					// With a valid PIN saved, the pending command runs against its original screen
					// as if the user had chosen it again.
					if (pendingCommand==null) show(pinOkTarget); else commandAction(pendingCommand,pinOkTarget);
				}
			}
		}
	}

	// Thread
	public synchronized void run()
	{
		// Requests run one at a time; one that a newer request replaced before it ran is not sent.
		if (requestThread!=Thread.currentThread()) return;
		// run is synchronized, so workers take turns and each reads requestType and the input
		// strings only after any earlier worker has finished.
		String resp="";
		if (requestType==0)
		{
			// place call
			boolean ok=ServerConnection.sendRequest("gprs.odorik.cz","p1="+pin+"&p2="+number+"&p3="+secondNumber,"");
			// ServerConnection keeps the reply or error in static fields; on failure the error is
			// shown only if this thread is still the newest.
			if (ok) resp=ServerConnection.lastResponse;else if (requestThread==Thread.currentThread()) showMessage(ServerConnection.lastError,mainForm);
			// Back on the info screen sets cancelled; the request is still sent, but its result is
			// dropped, and so is its error once a newer request has started.
			if ((!cancelled)&&(requestThread==Thread.currentThread())&&(ok))
			{
				// The plain result form offers OK, which returns to mainForm, and Exit.
				resultForm=new Form(Strings.getText(14));
				resultForm.addCommand(okCommand);
				resultForm.addCommand(exitCommand);
				resultForm.setCommandListener(this);
				showResult(resp,mainForm);
			}
		} else
		if (requestType==1)
		{
			// check call
			boolean ok=ServerConnection.sendRequest("gprs.odorik.cz","p1="+pin+"&probihajici=ANO","");
			// A status reply has a one-character prefix that selects the commands offered.
			if (ok) resp=ServerConnection.lastResponse;else if (requestThread==Thread.currentThread()) showMessage(ServerConnection.lastError,mainForm);
			if ((!cancelled)&&(requestThread==Thread.currentThread())&&(ok))
			{
				resultForm=new Form(Strings.getText(14));
				// A leading 'A' offers Hangup, which sends request type 2; the first character is
				// always stripped before display.
				if(resp.charAt(0)=='A')
				{
					resultForm.addCommand(hangUpCommand);
					resultForm.addCommand(backCommand);
				}
				else
				{
					resultForm.addCommand(okCommand);
					resultForm.addCommand(exitCommand);
				}
				resp=resp.substring(1);
				resultForm.setCommandListener(this);
				showResult(resp,mainForm);
			}
		} else
		if (requestType==2)
		{
			// hang up
			boolean ok=ServerConnection.sendRequest("gprs.odorik.cz","p1="+pin+"&probihajici=ZAVESIT","");
			if (ok) resp=ServerConnection.lastResponse;else if (requestThread==Thread.currentThread()) showMessage(ServerConnection.lastError,mainForm);
			if ((!cancelled)&&(requestThread==Thread.currentThread())&&(ok))
			{
				resultForm=new Form(Strings.getText(14));
				resultForm.addCommand(okCommand);
				resultForm.addCommand(exitCommand);
				resultForm.setCommandListener(this);
				showResult(resp,mainForm);
			}
		} else
		if (requestType==3)
		{
			// send sms
			boolean ok=ServerConnection.sendRequest("gprs.odorik.cz","p1="+pin+"&p2="+smsNumber+"&smstext=",smsText);
			// Errors for an SMS return to smsForm so the typed text is kept.
			if (ok) resp=ServerConnection.lastResponse;else if (requestThread==Thread.currentThread()) showMessage(ServerConnection.lastError,smsForm);
			if ((!cancelled)&&(requestThread==Thread.currentThread())&&(ok))
			{
				resultForm=new Form(Strings.getText(14));
				boolean success=false;
				// A leading 'A' counts as success: the message text is cleared and the result
				// returns to mainForm; otherwise it returns to smsForm for another try.
				if(resp.charAt(0)=='A')
				{
					success=true;
					smsTextField.setString("");
				}
				resp=resp.substring(1);
				resultForm.addCommand(okCommand);
				resultForm.addCommand(exitCommand);
				resultForm.setCommandListener(this);
				if (success) showResult(resp,mainForm); else showResult(resp,smsForm);
			}			
		} else
		if (requestType==4)
		{
			// connectivity test
			String teststr="test=A";
			boolean okh=false,oks=false;

			// Each phase checks cancelled and the thread again, so Back between the two probes
			// skips the rest.
			if ((!cancelled)&&(requestThread==Thread.currentThread()))
			{
				// Mode 1 is the probe reported as HTTP and mode 2 the one reported as Socket; a
				// probe passes only when the reply starts with "OK".
				ServerConnection.transportMode=1;
				okh=ServerConnection.sendRequest("gprs.odorik.cz",teststr,"");
				if (okh) { okh=ServerConnection.lastResponse.startsWith("OK"); }
			}

			if ((!cancelled)&&(requestThread==Thread.currentThread()))
			{
				ServerConnection.transportMode=2;
				oks=ServerConnection.sendRequest("gprs.odorik.cz",teststr,"");
				if (oks) { oks=ServerConnection.lastResponse.startsWith("OK"); }
			}
			// Reset to 0 after the test, whether or not it was cancelled.
			ServerConnection.transportMode=0;
			if ((!cancelled)&&(requestThread==Thread.currentThread()))
			{
				resultForm=new Form(Strings.getText(36));
				resultForm.addCommand(okCommand);
				resultForm.addCommand(exitCommand);
				resultForm.setCommandListener(this);
				String msg;
				if (okh) msg="HTTP: OK\n"; else msg="HTTP: Error\n";
				if (oks) msg+="Socket: OK"; else msg+="Socket: Error";		
				// E.g. a passing HTTP probe and a failing socket probe show "HTTP: OK" and
				// "Socket: Error", returning to connectionList.
				showResult(msg,connectionList);
			}	
		}

	}
		
		
	// Storage load/save
	private void loadSettings()
	{
		try
	  {
			// Opening with create set makes an empty store on the first start, which is how
			// firstRun is detected.
			RecordStore rs= RecordStore.openRecordStore("odorik.cz_nastaveni", true); 
			if (rs.getNumRecords()==0)
			{
				firstRun=true;
				rs.closeRecordStore();
				return;
			}
			// Layout: byte 0 language index, byte 1 socket flag, then three strings (SMS number,
			// call number, second number), each a length byte followed by two bytes per character,
			// low byte first.
			byte [] rec=rs.getRecord(1);
			rs.closeRecordStore();
			if (rec!=null)
			{
				int i=0;
				Strings.setLanguageIndex(rec[i++]);
				ServerConnection.useSocket=(rec[i++]==1);
				// sms number
				int len=rec[i++]; // sms number length
				smsNumber="";
				for(int j=0; j<len; j++)
				{
					// Rebuilds each character from its low and high bytes, the reverse of
					// saveSettings.
					int ch=rec[i]+(rec[i+1]<<8);
					smsNumber+=(char)ch;
					i+=2;
				}
				// call number
				len=rec[i++]; // call number length
				number="";
				for(int j=0; j<len; j++)
				{
					int ch=rec[i]+(rec[i+1]<<8);
					number+=(char)ch;
					i+=2;
				}
				// second number
				len=rec[i++]; // second number length
				secondNumber="";
				for(int j=0; j<len; j++)
				{
					int ch=rec[i]+(rec[i+1]<<8);
					secondNumber+=(char)ch;
					i+=2;
				}
				// cleanup
				smsNumber=smsNumber.trim();
				number=number.trim();
				secondNumber=secondNumber.trim();
			}
	  }
	  catch(Exception e)
		{
   	}			
	}
					
	private void saveSettings()
	{
		// Reads the current field values first, so the stored record and the in-memory strings
		// both match the screens.
		number=numberField.getString();
		secondNumber=secondNumberField.getString();
		smsNumber=smsNumberField.getString();

		int i=0;
		// Fixed 128-byte record: 2 header bytes plus 3 length bytes plus 2 per character, so three
		// 20-character fields need 125 bytes.
		byte [] rec=new byte[128];
		rec[i++]=(byte)Strings.getLanguageIndex();
		if (ServerConnection.useSocket) rec[i++]=1; else rec[i++]=0;
		// sms number
		rec[i++]=(byte)smsNumber.length();
		for(int j=0; j<smsNumber.length(); j++)
		{
			char ch=smsNumber.charAt(j);
			rec[i]=(byte)ch;
			rec[i+1]=(byte)(ch>>8);
			i+=2;
		}
		// call number
		rec[i++]=(byte)number.length();
		for(int j=0; j<number.length(); j++)
		{
			char ch=number.charAt(j);
			rec[i]=(byte)ch;
			rec[i+1]=(byte)(ch>>8);
			i+=2;
		}
		// 2nd number
		rec[i++]=(byte)secondNumber.length();
		for(int j=0; j<secondNumber.length(); j++)
		{
			char ch=secondNumber.charAt(j);
			rec[i]=(byte)ch;
			rec[i+1]=(byte)(ch>>8);
			i+=2;
		}
		try
		{
			RecordStore rs = RecordStore.openRecordStore("odorik.cz_nastaveni", true);
			// firstRun decides between adding record 1 and overwriting it.
			if (firstRun) rs.addRecord(rec,0,128); else rs.setRecord(1,rec,0,128);
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}


	// PIN

	private void loadPin()
	{
		try
		{
			// Kept in its own store, apart from the settings record.
			RecordStore rs= RecordStore.openRecordStore("odorik_PIN",true);
			if (rs.getNumRecords()==0)
			{
				// empty store: create a blank record
				rs.addRecord(new byte[64],0,64);
				// The blank 64-byte record created here is what savePin later overwrites as record
				// 1.
				rs.closeRecordStore();
				return;
			}
			byte [] rec=rs.getRecord(1);
			rs.closeRecordStore();
			if (rec!=null)
			{
				// Layout: byte 0 holds the length, byte 1 is unused, and character i sits at bytes
				// 2+2i (low) and 3+2i (high).
				int len=rec[0];
				pin="";
				for(int i=0; i<len; i++)
				{
					int ch=rec[2+i*2]+(rec[3+i*2]<<8);
					pin+=(char)ch;
				}
				// Trimmed like the numbers; a blank record yields an empty PIN, which startApp
				// treats as invalid.
				pin=pin.trim();
				return;
			}
		}
		catch(Exception e)
		{
   	}					
	}

	private void savePin()
	{
		// 64 bytes hold up to 31 characters; the 15-character PIN box keeps the PIN far below
		// that.
		byte [] rec=new byte[64];
		rec[0]=(byte)pin.length();
		for(int i=0; i<pin.length(); i++)
		{
			char ch=pin.charAt(i);
			rec[2+i*2]=(byte)ch;
			rec[3+i*2]=(byte)(ch>>8);
		}
		try
		{
			RecordStore rs=RecordStore.openRecordStore("odorik_PIN",true);
			// Overwrites record 1, which loadPin creates when the store is empty.
			rs.setRecord(1,rec,0,64);
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Package-private access to the last activity time for other classes in the package.
	 */
	long getLastActivity()
	{
		return lastActivity;
	}

}
