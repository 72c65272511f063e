import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tau.tac.adx.props.PublisherCatalog;
import tau.tac.adx.props.PublisherCatalogEntry;
import tau.tac.adx.report.adn.MarketSegment;

/**
 * This class is responsible of maintaining our information about the publishers.
 * We gather public information from the PublisherCatalog message.
 * It consists of:
 * 	nofTextImpressions - for each publisher a list of numbers, the number of impressions sent
 * 		to the publisher's text ads over time days.
 * 
 * 	nofAllImpressions - for each publisher a list of numbers, the number of impressions sent
 * 		to the publisher's ads over time days.
 * 
 * By the statistics of each publisher, each publisher gets a factor indicating its strength towards
 * each of the segment's types (age, income, etc.)
 */
public class MyPublisherInfo {	
	
	/**
	 * Weight of the newest day's impression ratio in the popularity EMA.
	 */
	private static final double IMPRESSIONS_RATIO_MOVING_AVERAGE_CONST = 0.4;
	
	
	/**
	 * Static, yet every MyPublisherInfo constructor replaces it, so a new instance also resets
	 * what getPublishersList() returns.
	 */
	private static List<Publisher> publishers;
	
	/**
	 * Inner class, so each Publisher is created through an enclosing MyPublisherInfo.
	 */
	public class Publisher{		
		
		private String name;
			
		// #imps of text ads per day
		private List<Integer> nofTextImpressions;
		// #imps of all ads per day
		private List<Integer> nofAllImpressions;  
		
		/**
		 *  publishers statistical data:
	 	    PUBLISHER	YOUNG		LOW_INCOME	MALE		MOBILE		POPULARITY
			NYT			0.41		0.73		0.476		0.23		0.031
			CNN			0.43		0.75		0.486		0.24		0.022
			FOX			0.41		0.72		0.486		0.24		0.031
			MSN			0.43		0.76		0.476		0.25		0.182
			Yahoo		0.46		0.80		0.496		0.26		0.160
			Ask			0.39		0.78		0.486		0.28		0.050
			CNET		0.43		0.745		0.506		0.27		0.017
			Weather		0.41		0.720		0.476		0.310		0.058
			Wallmart	0.39		0.750		0.456		0.180		0.038
			eHow		0.41		0.770		0.476		0.280		0.025
			Target		0.44		0.720		0.456		0.190		0.020
			Best Buy	0.41		0.725		0.476		0.200		0.016
			Webmd		0.40		0.725		0.456		0.240		0.025
			hfn			0.43		0.740		0.466		0.220		0.081
			TripAdvisor	0.42		0.725		0.466		0.300		0.016
			Sears		0.38		0.700		0.466		0.190		0.016
			Ebay		0.41		0.770		0.486		0.220		0.085
			Amazon		0.41		0.770		0.476		0.210		0.128
		*/
		private double youngFactor = 0;
		private double lowIncomeFactor = 0;
		private double maleFactor = 0;
		private double mobileFactor = 0;
		private double popularity = 0;		
				
		/**
		 * Factors come from the name. A name matching no case in setStatistics keeps every factor
		 * at 0.
		 */
		public Publisher (String name) {
			this.name = name;
			this.nofTextImpressions = new ArrayList<Integer>();
			this.nofAllImpressions = new ArrayList<Integer>();			
			setStatistics(name);			
		}
		public Publisher (String name, int nofTextImpressions, int nofAllImpressions) {
			this(name);
			this.nofTextImpressions.add(nofTextImpressions);
			this.nofAllImpressions.add(nofAllImpressions);
		}
		/*
		 * Get's the publisher name.
		 */
		public String getPublisherName() {
			return name;
		}
		
		/**
		 * Entries are read by list position; past the last entry this gives -1, and a negative day
		 * makes List.get throw.
		 */
		public int getNofTextImpressions(int day) {
			if (day >= nofTextImpressions.size()) {
				return -1;
			}
			return nofTextImpressions.get(day);
		}
		
		public int getNofAllImpressions(int day) {
			if (day >= nofAllImpressions.size()) {
				return -1;
			}
			return nofAllImpressions.get(day);
		}
		
		/**
		 * The day argument is ignored; the value is appended, so position j holds the j-th count
		 * added.
		 */
		public void addNofTextImpressions(int day, int nofTextImpressions) {
			this.nofTextImpressions.add(nofTextImpressions);
		}
		
		public void addNofAllImpressions(int day, int nofAllImpressions) {
			this.nofAllImpressions.add(nofAllImpressions);
		}
		
		/*
		 * Set's the statistical data of the publisher
		 */
		public void setStatistics(String name){
			// hard code of the statistical info
			// publishers statistical data:
			name = name.toLowerCase();
			// The name is lowercased before matching, so spellings with spaces or other characters
			// match no case. A null name throws.
			switch(name)
			{
				case "nyt":
					setStatFactors(0.41,0.73,0.476,0.23,0.031);
					break;
				case "cnn":
					setStatFactors(0.43,0.75,0.486,0.24,0.022);
					break;
				case "fox":
					setStatFactors(0.41,0.72,0.486,0.24,0.031);
					break;
				case "msn":
					setStatFactors(0.43,0.76,0.476,0.25,0.182);
					break;
				case "yahoo":
					setStatFactors(0.46,0.80,0.496,0.26,0.160);
					break;
				case "ask":
					setStatFactors(0.39,0.78,0.486,0.28,0.050);
					break;
				case "cnet":
					setStatFactors(0.43,0.745,0.506,0.27,0.017);
					break;
				case "weather":
					setStatFactors(0.41,0.720,0.476,0.310,0.058);
					break;
				case "wallmart":
					setStatFactors(0.39,0.750,0.456,0.180,0.038);
					break;
				case "ehow":
					setStatFactors(0.41,0.770,0.476,0.280,0.025);
					break;
				case "target":
					setStatFactors(0.44,0.720,0.456,0.190,0.020);
					break;
				case "bestbuy":
					setStatFactors(0.41,0.725,0.476,0.200,0.016);
					break;
				case "webmd":
					setStatFactors(0.40,0.725,0.456,0.240,0.025);
					break;
				case "hfn":
					setStatFactors(0.43,0.740,0.466,0.220,0.081);
					break;
				case "tripadvisor":
					setStatFactors(0.42,0.725,0.466,0.300,0.016);
					break;
				case "sears":
					setStatFactors(0.38,0.700,0.466,0.190,0.016);
					break;
				case "ebay":
					setStatFactors(0.41,0.770,0.486,0.220,0.085);
					break;
				case "amazon":
					setStatFactors(0.41,0.770,0.476,0.210,0.128);
					break;
			}
		}
		
		/**
		 * Argument order: young, low income, male, mobile, popularity.
		 */
		public void setStatFactors(double yFactor,double liFactor,double maFactor,double mobFactor,double pop){
			youngFactor = yFactor;
			lowIncomeFactor = liFactor;
			maleFactor = maFactor;
			mobileFactor = mobFactor;
			popularity = pop;		
		}
		
		public double getYoungFactor(){
			return youngFactor;
		}
		
		public double getlowIncomeFactor(){
			return lowIncomeFactor;
		}
		public double getMaleFactor(){
			return maleFactor;
		}
		
		public double getMobileFactor(){
			return mobileFactor;
		}

		public double getPopularity() {
			return popularity;
		}
	}
	public MyPublisherInfo(){
		this.publishers = new ArrayList<Publisher>();
	}
	/*
	 * Check if a publisher with the given name exists in the
	 * publishers list.
	 * @param name - a publisher name
	 */
	public boolean publisherExists(String name) {
		if (getPublisher(name) != null) {
			return true;
		}
		return false;
	}
	/*
	 * Return the publisher with the name given as a parameter if
	 * it exists in the publishers list.
	 * @param name - a publisher name
	 */
	public Publisher getPublisher(String name) {
		// Exact, case-sensitive match; the first of any duplicate names wins. Returns null when
		// absent.
		for (Publisher publisher : publishers) {
			if (publisher.name.equals(name)) {
				return publisher;
			}
		}		
	return null;	
	}
	/*
	 * Return the number of text impressions sent to a publisher
	 * with the given name in a given day if the publisher exists in the
	 * publishers list. Returns -1 if the publisher or day are not found
	 * @param name - a publisher name
	 * @param day - a day to get the result from
	 */
	public int getNofTextImpressions(String name, int day) {
		Publisher publisher = getPublisher(name);
		if (publisher == null) {
			return -1;
		}
		return publisher.getNofTextImpressions(day);
	}
	/*
	 * Return the number of impressions sent to a publisher with
	 * the given name in a given day if the publisher exists in the
	 * publishers list. Returns -1 if the publisher or day are not found
	 * @param name - a publisher name
	 * @param day - a day to get the result from
	 */
	public int getNofAllImpressions(String name, int day) {
		Publisher publisher = getPublisher(name);
		if (publisher == null) {
			return -1;
		}
		return publisher.getNofAllImpressions(day);
	}
	/*
	 * Returns the total sum of all impressions for all publishers.
	 * A helper function for getPopularityRatePerPublisherForLastDays()
	 * @param day - a day to get the result from
	 */
	public int getGeneralNofImpressionsForDay(int day) {
		int rv = 0;
		for (Publisher publisher : publishers) {
			int nofImps = getNofAllImpressions(publisher.name, day);
			// Days a publisher has no entry for add nothing to the total.
			if (nofImps == -1) { //Special case - no info
				nofImps = 0;
			}
			rv += nofImps;
		}
		return rv;
	}
	
	/**
	 * Given the PublisherCatalog from the PublisherReport of that
	 * current iteration, add each of its publishers to our data.
	 * 
	 * @param publisherCatalog
	 */
	public void updatePublisherInfo(PublisherCatalog publisherCatalog) {
		// A null catalog is ignored. Each call appends every entry again, so repeated calls create
		// duplicates.
		if (publisherCatalog != null) {
			Iterator<PublisherCatalogEntry> pit = publisherCatalog.iterator(); 
			while(pit.hasNext()) { //Foreach pair of <publisher's name, marketsegment of the publisher>
				PublisherCatalogEntry pce = pit.next();
				addPublisher(pce);
			}
		}
	}
	/**
	 * Adds a publisher with its first day's impression counts.
	 * @param name
	 * @param nofTextImpressions
	 * @param nofAllImps
	 */
	public void addPublisher(String name, int nofTextImpressions, int nofAllImps) {
		publishers.add(this.new Publisher(name, nofTextImpressions, nofAllImps));
	}
	/*
	 *  Adds a publisher by the name given in a PublisherCatalog entry.
	 */
	public void addPublisher(PublisherCatalogEntry pce) {
			// Added with no impression entries, so its day lookups return -1 until counts are
			// added.
			publishers.add(this.new Publisher(pce.getPublisherName()));
	}
	
	public static List<Publisher> getPublishersList(){
		return publishers;
	}
	
	/**
	 * For each publisher, the exponential moving average over the past days of the
	 * portion of the publisher's impressions out of the general publishers impressions.
	 * 
	 * @return a map from publisher name to its popularity rate
	 */
	private HashMap<String,Double> getPopularityRatePerPublisherForLastDays(){
			
		HashMap<String,Double> rv = new HashMap<String, Double>();
			
		for (Publisher publisher : publishers) {
			double popularityRateEMA = 0.0;
			// Covers days 0 through currentDay-1 and is recomputed on every call. On day 0 every
			// rate is 0.0. Example: ratios 0.2 then 0.3 give 0.2*0.6 + 0.3*0.4 = 0.24.
			for(int j = 0; j < BCMAdNetwork.getCurrentDay() ; j++) {
				// As in the total, a day with no entry counts as no impressions, and a day with no
				// impressions at all gives a ratio of 0.
				double impressionRatio = (double)Math.max(0, getNofAllImpressions(publisher.name, j))/
											Math.max(1, getGeneralNofImpressionsForDay(j));
				if (j == 0) {
					popularityRateEMA = impressionRatio;
				}
				else {
					popularityRateEMA = popularityRateEMA*(1-IMPRESSIONS_RATIO_MOVING_AVERAGE_CONST) + 
											impressionRatio*IMPRESSIONS_RATIO_MOVING_AVERAGE_CONST;
				}
			}
			rv.put(publisher.name, popularityRateEMA);		
		}
		return rv;		
	}

	/**
	 * The product of the publisher's age, gender and income probabilities
	 * for the segments in targetSegment (1 for a type not in targetSegment).
	 * @param targetSegment
	 * @param name
	 * @return the probability of seeing a impression with targetSegment
	 */
	public double getProbOfTargetSegmentPerPublisher(Set<MarketSegment> targetSegment, String name){
		double rv;
		// The name must be a listed publisher; otherwise the factor reads throw
		// NullPointerException.
		Publisher publisher = getPublisher(name);
		
		double ageProb = 1;
		double incomeProb = 1;
		double genderProb = 1;
		
		
		for (MarketSegment segment : targetSegment) {
			// Segments outside these six are ignored. A later segment of the same type overrides
			// an earlier one. Example: MALE and YOUNG with factors 0.476 and 0.41 give 0.195.
			switch (segment.name()) {
				case "MALE":
					genderProb = publisher.getMaleFactor();
					break;
				case "FEMALE":
					genderProb = (1.0 - publisher.getMaleFactor());
					break;
				case "YOUNG":
					ageProb = publisher.getYoungFactor();
					break;
				case "OLD":
					ageProb = (1.0 - publisher.getYoungFactor());
					break;
				case "LOW_INCOME":
					incomeProb = publisher.getlowIncomeFactor();
					break;
				case "HIGH_INCOME":
					incomeProb = (1.0 - publisher.getlowIncomeFactor());
					break;
			}			
		}
		rv = ageProb * genderProb * incomeProb;
		return rv;
	}
	
	/**
	* Returns the popularity rate of the publisher with the given name.
	* @param name
	*/	
	public double getAggregateProbOfPublisher(String name) {
		// Unboxing the map value throws NullPointerException for a name not in the list.
		return getPopularityRatePerPublisherForLastDays().get(name);
	}
					
	/**
	 * Sums, over all triple sub target segments of targetSegment, the share of the
	 * triple segment for the publisher divided by the publisher's popularity rate.
	 * @param targetSegment 
	 * @param name
	 */
	public double getAnyTargetSegmentShareForPublisher(Set<MarketSegment> targetSegment, String name){
		double outcome = 0;
		double aggregateProbOfPublisher = getAggregateProbOfPublisher(name);
		
		Set<Set<MarketSegment>> allTripleTargmentSegments = CampaignData.generateSubTargetSegements(targetSegment);
		for (Set<MarketSegment> tripleTargetSegment : allTripleTargmentSegments){		
			double tripleTargmentSegmentShare = getTripleTargetSegmentShareForPublisher(tripleTargetSegment	, 
					name);
			// The share already contains the popularity rate, so each term equals that triple's
			// probability; a rate of 0 (no impressions seen yet, as on day 0) gives it directly.
			outcome += aggregateProbOfPublisher == 0 ? getProbOfTargetSegmentPerPublisher(tripleTargetSegment, name)
					: tripleTargmentSegmentShare / aggregateProbOfPublisher;
		}		
		return outcome;
	}
	/**
	 * The probability of the target segment for the publisher, multiplied by the
	 * publisher's popularity rate.
	 * @param targetSegment
	 * @param name
	 */
	public double getTripleTargetSegmentShareForPublisher(Set<MarketSegment> targetSegment, String name){		
	
		double rv = 0;
		double probOfTargetSegmentPerPublisher = 0;
		double popularityRatePerPublisherForLastDays = 0;
		
		probOfTargetSegmentPerPublisher = getProbOfTargetSegmentPerPublisher(targetSegment, name);
		// Same precondition as getAggregateProbOfPublisher: an unknown name fails on unboxing.
		popularityRatePerPublisherForLastDays = getPopularityRatePerPublisherForLastDays().get(name);
		
		rv = probOfTargetSegmentPerPublisher * popularityRatePerPublisherForLastDays;
	
		return rv;			
	}
}
