/*
 * Holds a feedback-history response: err, msg and total, plus bd.its, a list of raw ITS records
 * that getFeedbackHistoryList converts one-to-one into FeedbackHistoryItem objects.
 */
package com.allavan.sciflycam.about;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HistoryJSON {
	
	public String err;
	public String msg;
	public int total;
	public BD bd;
	private ArrayList<FeedbackHistoryItem> mFeedbackHistoryItem= null;
	
	public void print(){
        Log.d("HistoryJSON", "err = " + err + " ; msg = " + msg + " ; total = " + total);
    }
	
	/**
	 * Builds the list lazily and caches it. An empty cache is rebuilt on the next call, so a
	 * response with no records is scanned again each time. bd must be non-null; a null or empty
	 * its gives an empty list.
	 */
	public ArrayList<FeedbackHistoryItem> getFeedbackHistoryList(){
		if (mFeedbackHistoryItem == null || mFeedbackHistoryItem.size() <= 0){
			mFeedbackHistoryItem= new ArrayList<FeedbackHistoryItem>();
			if(bd.its!=null && bd.its.size()>0){
			    for(int i = 0; i < bd.its.size(); i++){
			    	mFeedbackHistoryItem.add(bd.its.get(i).getFeedbackHistoryItem());
			    }
			}
		}
		return mFeedbackHistoryItem;
	}
	
	public static class BD{
		public List<ITS> its;
	}
	
	public static class ITS {
		
		public String submitTime;
		public String status;
		public String innerVersion;
		public String processTime;
		public String mantisID;
		public String result;
		public String publishVersion;
		public String submitContent;
		
		/**
		 * Copies all eight string fields into a new FeedbackHistoryItem and logs it through its
		 * print method.
		 */
		public FeedbackHistoryItem getFeedbackHistoryItem(){
			FeedbackHistoryItem feedbackHistoryItem= new FeedbackHistoryItem();
			feedbackHistoryItem.submitContent= submitContent;
			feedbackHistoryItem.status= status;
			feedbackHistoryItem.result= result;
			feedbackHistoryItem.submitTime= submitTime;
			feedbackHistoryItem.processTime= processTime;
			feedbackHistoryItem.publishVersion= publishVersion;
			feedbackHistoryItem.innerVersion= innerVersion;
			feedbackHistoryItem.mantisID= mantisID;
			feedbackHistoryItem.print();
			return feedbackHistoryItem;
		}
	}
	
}
