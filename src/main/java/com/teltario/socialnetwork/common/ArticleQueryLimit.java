/*
 * Holds public, mutable bounds for an article query: a since-to-until time window, a result count,
 * a search key and a local timestamp.
 */
package com.teltario.socialnetwork.common;

/**
 * Limitation Object for querying articles
 */
public class ArticleQueryLimit{
   public long since;
   public long until;
   public long localTimeStamp;
   public String searchkey;
   public int quantity;
   /**
    * The defaults use the Long extremes to leave the window open at both ends and cap the count at
    * 500.
    */
   public ArticleQueryLimit(){
	   this.since = Long.MIN_VALUE;
	   this.until = Long.MAX_VALUE;
	   this.localTimeStamp = 0;
	   this.quantity = 500;
	   this.searchkey = "";
   }
   public ArticleQueryLimit(long since, long until, int quantity){
	   this.since = since;
	   this.until = until;
	   this.quantity = quantity;
	   this.localTimeStamp = 0;
	   this.searchkey = "";
   }
   public ArticleQueryLimit(int quantity){
	   this.since = Long.MIN_VALUE;
	   this.until = Long.MAX_VALUE;
	   this.localTimeStamp = 0;
	   this.quantity = quantity;
	   this.searchkey = "";
   }
}
