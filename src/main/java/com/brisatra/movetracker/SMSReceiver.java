package com.brisatra.movetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
	         SmsMessage[] msgs = null;
	         if (bundle != null)
	         {
	             //---retrieve the SMS message received---
	             Object[] pdus = (Object[]) bundle.get("pdus");
	             msgs = new SmsMessage[pdus.length];
	             for (int i=0; i<msgs.length; i++){
	                 msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
	                 String smsContent = msgs[i].getMessageBody().toString();
	                 String smsAddress = msgs[i].getOriginatingAddress();
           				 SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
           				 Boolean sms_activation = prefs.getBoolean("sms_activation", false);             
           			   		 Boolean sms_tracking_activation = prefs.getBoolean("sms_tracking_activation", false);
              			 String sms_activation_key = prefs.getString("sms_activation_key", "");              

              			 if ((sms_activation == true) && (sms_activation_key.trim().length() > 0) && (smsContent.toUpperCase().contains(sms_activation_key.toUpperCase()))) {
              			 	  Intent myIntent = new Intent(context,Main.class);
              				  myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          					  myIntent.putExtra("sms_content", smsContent);
          					  myIntent.putExtra("sms_number", smsAddress);
          					  context.startActivity(myIntent);   		 	
           			   }	         			   		 
              			 if ((sms_tracking_activation == true) && (smsContent.toUpperCase().contains("POSITIONS:"))) {	         						 
              				 // shorten smsContent
              				 smsContent = smsContent.substring(smsContent.toUpperCase().indexOf("POSITIONS:") + 10);

              				 Intent notificationIntent = new Intent("com.brisatra.movetracker.GPS_POSITION");
              				 notificationIntent.setPackage(context.getPackageName());
              				 notificationIntent.putExtra("sms_content",smsContent);
              				 context.sendBroadcast(notificationIntent);
           				 }      	
	               }
	         }                         
	}

}
