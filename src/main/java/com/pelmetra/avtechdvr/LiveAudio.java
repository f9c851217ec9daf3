/*
 * Plays streamed PCM audio through an AudioTrack, using a fixed-size ring of packet slots that two
 * sides share. Either init builds the track, sizes the ring and starts a consumer thread.
 * playAudio then stores packets at audio_index, while the thread takes them in order at get_index,
 * writes each one to the track and clears its slot, pacing itself by intervalTime. release stops
 * the loop under the object's lock, frees the track and drops the ring, and the thread clears the
 * track reference when it exits.
 */
package com.pelmetra.avtechdvr;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;

public class LiveAudio {
    private static final String TAG ="LiveAudio";
    public static boolean bTest= false; // Test audio interface
    
    AudioTrack at;
    public boolean isInit =false;

    public int AUDIO_QUEUE_SIZE=10;
    private int queueSize=5;
    private boolean isThreadRun=false;
    
    private byte[][] AudioData;
    private int     dataLen[];
    
    /**
     * This sets how many track buffers' worth of packets the first init sizes the ring to hold.
     */
    public static int cacheNumber=3;
    
    public int pkgSize=0;
    public int loginCH=0;
    public int subCH=0;
    /**
     * Milliseconds between consumer passes; zero switches the thread to a fixed 30 ms poll.
     */
    private int intervalTime=0;

    private int audio_index=0;
    private int get_index=0;
    private boolean isPlaying =false;

    public boolean init(int bufferSize, int packageSize, int loginChannel, int suCH) {
        int iMinBufSize;
        
        if(bufferSize != 0)  iMinBufSize = bufferSize;
        else iMinBufSize=8000;
        
        if(packageSize != 0){
        	// For example, bufferSize 8000 and packageSize 320 give 3*8000/320 = 75 slots and an
        	// intervalTime of 8000/320 = 25 ms; packageSize 8000 gives 3 slots, which is raised to
        	// the minimum of 5.
        	this.queueSize = (int) (cacheNumber * iMinBufSize * 1.0 / packageSize);
        	if(this.queueSize < 5){
        		this.queueSize = 5;
        	}
            
        	//because sampling is 8000Hz, 
        	this.intervalTime = (int) (8000 * 1.0 / packageSize);
        }
        else{
        	// Without a packet size the ring keeps 5 slots and each pass waits 5 ms.
        	this.queueSize = 5;
        	this.intervalTime = 5;
        }
        
        this.pkgSize = packageSize;
        this.loginCH = loginChannel;
        this.subCH = suCH;
        
        Log.v(TAG, "LiveAudio init, bufferSize=" + bufferSize + ", packageSize=" + packageSize +  ", queueSize = " + queueSize + ", loginChannel = " + this.loginCH + ", suCH = " + this.subCH);
        try {
            at = new AudioTrack(AudioManager.STREAM_MUSIC,
                    8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    iMinBufSize, AudioTrack.MODE_STREAM);

            isInit =true;
            AudioData= new byte[queueSize][];
            dataLen= new int[queueSize];
            if(bTest){
	            get_index=0;
	            audio_index=0;
            }
            
            at.play();
            
            runAudio();
            
            return true;
        } catch (RuntimeException e) { 
        	if(at!=null) at.release();
        	at=null;
        	isInit=false;
        	return false;
        }
        
    }

    public boolean init(int sampleRate, int bitsPerSample, int frameSize)
    {
    	int audioFormat;
    	// The buffer size is fixed at 8000.
    	if(bitsPerSample == 16) // 16 bits per sample
    	{
    		audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    	}
    	else // 8 bits per sample
    	{
    		// Any value other than 16, not only 8, selects 8-bit PCM.
    		audioFormat = AudioFormat.ENCODING_PCM_8BIT;
    	}
    	try
    	{
    		at = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    audioFormat,
                    8000, AudioTrack.MODE_STREAM);
    		
    		isInit=true;
        	queueSize=AUDIO_QUEUE_SIZE;
        	
        	// Frames of 1000 bytes or more leave intervalTime unchanged, so on a fresh object it
        	// stays 0 and the thread polls every 30 ms.
        	if(frameSize<1000){
        		intervalTime=5;
        	}
        	
        	AudioData= new byte[queueSize][];
        	dataLen= new int[queueSize];
        	
        	at.play();
            
            runAudio();
            
            return true;
    	}
    	catch (RuntimeException e) { 
    		e.printStackTrace();
    		if(at!=null) at.release();
    		at=null;
    		isInit=false;
        	return false;
        }

    }

    private void runAudio(){
    	Log.v(TAG, "play()...");
    	 isPlaying=true;
         isThreadRun=true;
    	
    	 Thread _t = new Thread(new Runnable(){
        	public void run(){
        		try {
	        		Log.v(TAG, "runAudio() run()...");
	        		long previousTime =0;
	        		if(bTest) Thread.sleep(200);
	        		boolean noData = false;
	        		while(isPlaying){
	        			try {
		        			if(intervalTime!=0){
		        				noData = true;
		        				long nowTime=SystemClock.uptimeMillis();
		        			    // The thread sleeps only for the rest of the interval, and only if
		        			    // more than 5 ms remain: with intervalTime 25 and 10 ms elapsed it
		        			    // sleeps 15 ms, but with 22 ms elapsed it does not sleep.
		        			    if(previousTime!=0 && (nowTime-previousTime) <intervalTime ){
		        			        long remainingTime = nowTime-previousTime;
		        			        remainingTime = intervalTime - remainingTime;
		        			        if(remainingTime>5){
		        			        	Thread.sleep(remainingTime);	
		        			        }
		        			    }
		        			    previousTime = nowTime;
		        			}
		        	        // Slots are read strictly in order, so the thread waits on an empty
		        	        // slot instead of skipping ahead.
		        	        int ig=get_index%queueSize;

		        	        // The lock is shared with release, so the ring cannot be dropped
		        	        // between the isPlaying check and the write.
		        	        synchronized (LiveAudio.this) {
		        	            if(isPlaying && AudioData[ig]!=null){
		        	            	at.write(AudioData[ig],0,dataLen[ig]);
		        	                AudioData[ig]=null;
		        	                get_index++;
		        	                noData = false;
		        	            }
		        	        }
		        	        if(isPlaying){
		        	        	if(intervalTime!=0){
			            	        // An empty slot backs off for twice the interval, for example
			            	        // 50 ms when intervalTime is 25.
			            	        if(noData)Thread.sleep(intervalTime*2);			            	         
			                    }
			                    else{
			                    	Thread.sleep(30);	
			                    }	      
		        	        }
		        	        else{
		        	        	break;
		        	        }
	        			 }catch (InterruptedException e) {
	        			 }
	        		}
	        		
	                Log.v(TAG, "run()... close!");
	            	// Once release has freed the track it reports uninitialized, and the thread
	            	// drops the reference that release left in place.
	            	if(at.getState()==AudioTrack.STATE_UNINITIALIZED){
	                	at =null; 
	                }
	                isThreadRun=false;
        		}catch (Exception e) {
        			e.printStackTrace();
        		}

        	}
    	 });
    	
    	 _t.start();
    }
    
    public void playAudio(byte[] batchBuffer,int len){
    	if (at==null) return;
        try {    
            if(isPlaying){
            	// The caller's array is stored itself, not a copy, so it must stay unchanged until
            	// it is played; once the producer laps the consumer, an unplayed slot is
            	// overwritten.
            	int ig=audio_index%queueSize;
            	AudioData[ig] =batchBuffer;
    		    dataLen[ig]=len;
    		    audio_index++;
            }
            
        }catch (RuntimeException e) { 
        	e.printStackTrace();
        }
    }
    
    public void playAudio2(ByteBuffer buffer,int len){
    	if (at==null) return;
        // Packets from a ByteBuffer are queued only in test mode; len bytes are copied through a
        // duplicate, which leaves the caller's buffer position unchanged.
        if(bTest){
        	if(isPlaying){
	        	int ig=audio_index%queueSize;
	            AudioData[ig] = new byte[len];
	            buffer.duplicate().get(AudioData[ig],0,len);
	    		dataLen[ig]=len;
	    		audio_index++;
        	}
        }
        
    }
  
    public void release(){
    	if (at==null) return;
        try {
        	Log.v(TAG, "release()...!");
        	synchronized (this){
	    		isPlaying=false;
	    		// stop throws IllegalStateException on an uninitialized track; that exception is
	    		// ignored so release still runs.
	    		try { at.stop(); } catch (IllegalStateException e) { }
	    		at.release();
	    		
	    		AudioData =null;
		        dataLen=null;
		        
		        isInit=false; 
		        
		        // If the thread has already exited, the reference is cleared here; otherwise the
		        // thread clears it after leaving its loop.
		        if(!isThreadRun && at!=null){
	            	at =null; 
	            }
        	}
        }catch (RuntimeException e) {
        }
    }

}
