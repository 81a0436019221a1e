/*
 * A command-line test client that reads a provider URL, system, service and return code, plus up
 * to two optional extended name/value pairs, from its arguments. It fills the static EBData with a
 * fixed XML test payload, looks up a remote EJB home over JNDI, creates the client bean and calls
 * requestReply, printing the reply. main must call checkArgoment before setEBData and createEJB,
 * because both read the instance fields it fills. The three static fields hold the context,
 * request and bean shared across these steps.
 */
package it.reply.sytel.exist.connector.ejb.basictest;

import it.reply.sytel.exist.client.ejb.ExistBUSClient;
import it.reply.sytel.exist.client.ejb.ExistBUSClientHome;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.TID;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class EBEJBStandalone  {

private static InitialContext ic = null;
private static EBData data = null;
private static ExistBUSClient BUSin = null;

String url_provider = "" ;
String system = "";
String servizio = "";
String ret_code = "";
String app_dep1_name = "";
String app_dep1_value = "";
String app_dep2_name = "";
String app_dep2_value = "";




public static void main(String[] args) throws EBException {

	EBEJBStandalone eb4ejb = new EBEJBStandalone();
	boolean check = eb4ejb.checkArgoment(args);
    data = new EBData();

	if (!check){
		// A failed check with fewer than four arguments prints the full usage; otherwise the count
		// was 5 or 7, meaning a name without its value.
		if (args.length < 4){
			System.out.println("The correct usage is :");
			System.out.println("      URL_PROVIDER,/n " );
			System.out.println("      SYSTEM, /n");
			System.out.println("      SERVICE, /n");
			System.out.println("      RET_CODE :/n");
			System.out.println("Optionals :/n");
			System.out.println("ROUTING  :/n");
			System.out.println("EB_APPDEP1 formed by : name , value /n");
			System.out.println("EB_APPDEP2 formed by : name , value");
			}
		else {
			System.out.println("The correct value for APPDEP1 and APPDEP2 field is: /n");
			System.out.println("EB_APPDEP1 formed by : name , value /n");
			System.out.println("EB_APPDEP2 formed by : name , value");
			System.out.println("The name has obbligatory the value corrisponding.");
		}
	}
	else {
	    // setEBData writes into the static data created just above, so that creation must come
	    // first.
	    data = eb4ejb.setEBData();
		try {
			 BUSin = eb4ejb.createEJB();
			 // The reply bytes are turned into a String with the platform default charset.
			 EBData output = BUSin.requestReply(data);
			 byte[] appo = output.getData() ;
			 String appo1 = new String (appo);
			 System.out.println("ritorno data:    " + appo1);
			 System.out.println("ritorno retcode: " + output.getApplicationRetCode());
			}
		catch(EBException eb){
				  System.out.println("EBException ="+ eb.getErrorCode());
				  System.out.println("EBException ="+ eb.getDescription());
				  System.out.println("EBException ="+ eb.getMessage());
				  eb.printStackTrace();
				  }
		catch(Exception e){
			System.out.println("EXception =" + e.getMessage());
			e.printStackTrace();
		}
	}
	}



public boolean checkArgoment(String [] args){
	boolean check = true;

	// Accepts 4, 6, 8 or nine and more arguments; for example 5 or 7 is rejected because the last
	// name has no value. With nine or more, only the first four are used, since neither branch
	// below matches.
	if (args.length >= 4 && args.length != 5 && args.length != 7) {
		System.out.println("args= "+ args.length);
		url_provider = args[0];
		system = args[1];
		servizio = args[2];
		ret_code = args[3];
	}
	else {check = false;}


	// Eight arguments fill both pairs and six fill only the first.
	if (args.length == 8){

		app_dep1_name = args[4];
		app_dep1_value = args[5];
		app_dep2_name = args[6];
		app_dep2_value = args[7];

	}
	else if ( args.length == 6) {
		app_dep1_name = args[4];
		app_dep1_value = args[5];
	}

	return check;
}

public EBData setEBData() throws EBException {

	data.setSystem(system);
	data.setService (servizio);
	data.setData (("<TESTINPUT>"
                  +"    <NAME>MARIO</NAME>"
				  +"    <ADDRESS>Via Esempio 1</ADDRESS>"
				  +"    <BIRTHDATE>01/01/1970</BIRTHDATE>"
				  +"    <BIRTHPLACE>Roma</BIRTHPLACE>"
                  +"</TESTINPUT>")
				  .getBytes());
	data.setTID(new TID());
	// The fourth argument must parse as a decimal integer, or a NumberFormatException is thrown
	// before main's try block.
	Integer code = new Integer(ret_code);
	data.setApplicationRetCode(code);
	data.setRouting ("");
	// A reference comparison: the field differs from the literal only once checkArgoment has
	// assigned an argument to it. The second pair is set only when the first one is.
	if (app_dep1_value != ""){
		try {
			data.setExtendedField(app_dep1_name,app_dep1_value);
				if (app_dep2_value != ""){
					data.setExtendedField(app_dep2_name,app_dep2_value);
					}
			}
			catch (Exception e){ e.printStackTrace();
								 System.out.println ("errore setExtendedField");}
	}
	return data;
	}


private ExistBUSClient createEJB() throws EBException {
try{
		ic = getInitialContext();
		ExistBUSClientHome ejbHome =  lookupHome(ic,"it.reply.sytel.exist.connector.ejb.ExistBUSClient");
		BUSin = ejbHome.create();}
catch (CreateException ce){ ce.printStackTrace();
					       System.out.println ("errore CreateException");
					       // Checked bean-creation errors are rethrown as unchecked
					       // IllegalStateException after being printed.
					       throw new IllegalStateException("errore CreateException", ce);}
catch (RemoteException re) { re.printStackTrace();
						    System.out.println ("errore RemoteException");
						    throw new IllegalStateException("errore RemoteException", re);}
return BUSin;
}

private InitialContext getInitialContext()
	{

	String contextFactory ="";

		// The URL scheme picks the factory: "t3" selects the WebLogic factory and "iiop" selects
		// CosNaming; any other scheme matches neither branch.
		if (url_provider.startsWith("t3"))
			{
			contextFactory = "weblogic.jndi.WLInitialContextFactory";
			}
		else if(url_provider.startsWith("iiop"))
			{
			contextFactory = "com.sun.jndi.cosnaming.CNCtxFactory";
			}

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
		env.put(Context.PROVIDER_URL, url_provider);


		try
		{
		    ic = new InitialContext(env);
		}
		catch(Exception e)
		{
        	e.printStackTrace();
		System.out.println ("errore InitialContext");
		throw new IllegalStateException("errore InitialContext", e);

		}

	return ic;
	}

private ExistBUSClientHome lookupHome(InitialContext ic, String jndiName)
	throws EBException
	{
	 ExistBUSClientHome ExistBUSHome = null;


	try
		{
		 // narrow is needed because an RMI-IIOP stub cannot simply be cast to the home interface.
		 Object home = ic.lookup(jndiName);
		 ExistBUSHome = (ExistBUSClientHome)
		PortableRemoteObject.narrow(home, ExistBUSClientHome.class);
		}
	catch(NamingException NE)
		{
         NE.printStackTrace();
		System.out.println ("errore lookupHome");
		throw new IllegalStateException("errore lookupHome", NE);
		}
	// Reached only when the lookup does not throw NamingException.
	return ExistBUSHome;

	}



}
