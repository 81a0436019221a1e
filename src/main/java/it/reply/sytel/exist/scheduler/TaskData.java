/*
 * Holds a scheduled task's configuration and computes its start date. init picks one of three
 * modes from the node: a daily time of day, a fixed start time plus a configured period, or an
 * explicit or regenerated start date. In every mode it also reads name, occurrences, auto-start
 * and enabled. regenerateStartDate turns the mode into a concrete Date and a formatted sDate,
 * while setDate fixes a date and turns regeneration off. timerID and location are set later
 * through setters, and a non-zero timerID marks the task as registered.
 */
package it.reply.sytel.exist.scheduler;

import it.reply.sytel.exist.config.Configuration;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskData implements Serializable{
	
	private static final long serialVersionUID = -7648880509397223901L;
	
	private static final String DATE_FORMAT = "dd.MM.yyyy";
	private static final String TIME_FORMAT = "HH:mm:ss";
	
	/**
	 * Two digits each. Hours accept 00 to 23, since the first branch covers 00 to 19 and the
	 * second adds 20 to 23; minutes and seconds accept 00 to 59. Example: "01:00:00" matches,
	 * while "1:00:00" and "24:00:00" do not.
	 */
	private static final Pattern TIME_PATTERN = Pattern.compile("([0-1][0-9]|[0-2][0-3])\\:([0-5][0-9])\\:([0-5][0-9])");
	
	private static final String DATETIME_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;
	/**
	 * Milliseconds added to the current time when a start date is regenerated.
	 */
	private static final long REGEN_DATE_DELAY = 30000; /** 30 seconds */
	/**
	 * Daily mode multiplies this by 1000, giving a period of 86,400,000 ms.
	 */
	private static final long SECONDS_IN_A_DAY = 86400;
	
	private String name = "";
	private String location = "";
	private Date date = null;
	private String sDate = "";
	private long period = 0;
	private long nbOccurrences = 0;
	private int timerID = 0;
	private boolean autoStart = false;
	private boolean regenDate = false;
	private boolean enabled = false;
	private boolean isDaily = false;
	private boolean isFixedStartTime = false;
	private String dailyExecTime = null; // All'una di notte basta mettere 'dailyExecTime = "01:00:00"'
	private String startTime = null;
	private long regenDateDelay = REGEN_DATE_DELAY;

	/**
	 * Used both to parse start-date and to format sDate, so both follow the dd.MM.yyyy HH:mm:ss
	 * layout.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);

	public void init(Configuration node) throws TaskException{
		try{
			this.dailyExecTime = node.get("@daily-execution-time");
			this.startTime = node.get("@start-time");

			// A daily time takes precedence over start-time. Both of these modes ignore start-date
			// and regen-date-delay and always regenerate with the default 30-second delay.
			if(this.dailyExecTime != null){
				/** Stiamo configurando una schedulazione giornaliera */
				this.isDaily = true;
				this.period = SECONDS_IN_A_DAY * 1000;
				this.regenDateDelay = REGEN_DATE_DELAY;
				this.sDate = "";
				this.regenDate = true;
				Matcher m = TIME_PATTERN.matcher(this.dailyExecTime);
				if(!m.matches()){
					throw new TaskException("Invalid daily execution time string: "+this.dailyExecTime);
				}
			}
			else if(this.startTime != null){
				/** Stiamo configurando task batch che devono essere lanciati
				 *  una prima volta all'esatto orario di partenza, per accavallarsi
				 *  in un secondo momento con la schedulazione basata sul periodo
				 *  configurato dall'attributo periodo (esattamente sincronizzata
				 *  al primo ciclo di esecuzione)
				 * */
				this.isFixedStartTime = true;
				this.period = node.getLong("@period", 0);
				this.regenDateDelay = REGEN_DATE_DELAY;
				this.sDate = "";
				this.regenDate = true;
				Matcher m = TIME_PATTERN.matcher(this.startTime);
				if(!m.matches()){
					throw new TaskException("Invalid execution start time string: "+this.startTime);
				}
			}
			else {
				this.period = node.getLong("@period", 0);
				this.regenDateDelay = node.getLong("@regen-date-delay", REGEN_DATE_DELAY);
				this.sDate = node.get("@start-date", "");
				// An empty or absent start-date means the date is regenerated relative to now;
				// otherwise it is parsed once here and regenDate stays false.
				if(this.sDate.equals("")){
					this.regenDate = true;
				}else{
					// parse with a ParsePosition returns null instead of throwing, and the error
					// index shows where parsing stopped.
					ParsePosition pp = new ParsePosition(0);
					this.date = this.sdf.parse(sDate, pp);
					if(this.date == null){
						throw new TaskException("Error parsing start-date value at position "+pp.getErrorIndex());
					}
				}
			}
			
			this.name = node.get("@name");
			this.nbOccurrences = node.getLong("@occurrences", 0);
			this.autoStart = node.getBoolean("@auto-start", false);
			this.enabled = node.getBoolean("@enabled", false);
		}
		catch(TaskException exc){
			throw exc;
		}catch(Exception exc){
			throw new TaskException("Error initializing TaskData",exc);
		}
	}

	/**
	 * Does nothing when regenDate is false, which is the case after a parsed start-date or after
	 * setDate.
	 */
	public void regenerateStartDate(){
		if(this.regenDate){
			if(!this.isDaily && !this.isFixedStartTime){
				this.date = new Date(System.currentTimeMillis()+this.regenDateDelay);
			}else{
				String execTime = null;
				if(this.isDaily){
					execTime = this.dailyExecTime;
				}else {
					execTime = this.startTime;
				}
				// The target is compared with now plus the delay, so a time of day that falls
				// within the delay from now counts as already passed.
				Date delayednow = new Date(System.currentTimeMillis()+this.regenDateDelay);
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(delayednow);
				Matcher m = TIME_PATTERN.matcher(execTime);
				if (!m.matches()){
					// Impossibile da raggiungere!!!
					throw new RuntimeException("EPIC FAIL: TimerTask - you're doing it wrong");
				}
				int hours = Integer.parseInt(m.group(1));
				int mins = Integer.parseInt(m.group(2));
				int secs = Integer.parseInt(m.group(3));
				cal.set(Calendar.HOUR_OF_DAY,hours);
				cal.set(Calendar.MINUTE,mins);
				cal.set(Calendar.SECOND,secs);
				cal.set(Calendar.MILLISECOND,0);
				this.date = cal.getTime();
				// Example: at 14:00:00 with a 30-second delay, delayednow is 14:00:30. "01:00:00"
				// gives today at 01:00:00, which is earlier, so the date moves to tomorrow.
				// "14:00:10" also moves to tomorrow, while "15:00:00" stays today.
				if(delayednow.after(this.date)){
					/** Schedulo al giorno dopo ...
					 * se sono dentro il regenerateDateDelay dallo scadere del periodo,
					 * vuol dire che l'evento sta per inizare.
					 * */
					cal.add(Calendar.DATE,1);
					this.date = cal.getTime();
				}
			}
			this.sDate = this.sdf.format(this.date);
		}
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Fixes the date, so later regenerateStartDate calls leave it unchanged; date must be non-null
	 * because it is formatted at once.
	 */
	public void setDate(Date date) {
		this.date = date;
		this.sDate = this.sdf.format(date);
		this.regenDate = false;
	}

	public long getNbOccurrences() {
		return nbOccurrences;
	}

	public void setNbOccurences(long nbOccurrences) {
		this.nbOccurrences = nbOccurrences;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Zero is the value meaning no timer id has been assigned.
	 */
	public boolean isRegistered() {
		return timerID != 0;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getTimerID() {
		return timerID;
	}

	public void setTimerID(int timerID) {
		this.timerID = timerID;
	}

	public String toString() {
		return "TimerTask: "+this.name+" - location "+this.location+" - enabled "+this.enabled+" - id "+this.timerID+" - startDate "+this.sDate+" - period "+this.period+" - occurrences "+this.nbOccurrences;
	}
}
