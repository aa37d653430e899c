/*
 * Clusters k items from a file of pairwise similarity values with a star-style method, then scores
 * the clusters against reference categories. main reads the pair file twice: first for the
 * minimum, maximum and mean value, then to map item labels to dense indices and fill a symmetric
 * matrix. For each threshold token in google, it links item pairs at or above a cutoff derived
 * from that token. It then rescores each item from its neighbour pairs, sorts items by score and
 * picks cluster centers from the highest score down. calculatePRF compares the cluster member
 * lists with the category file, and main prints precision, recall, F1 and elapsed time for each
 * threshold.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

class starLB {

	public static void main(String[] args) {
		// Thresholds are the whitespace-separated tokens of google, and each token gets one result
		// slot in prec, rec and tm.
		StringTokenizer stthreshold = new StringTokenizer(google);
		int sizeThreshold = stthreshold.countTokens();
		float[] prec = new float[sizeThreshold];
		float[] rec = new float[sizeThreshold];
		long[] tm = new long[sizeThreshold];
		for (int ij=0;ij<sizeThreshold;ij++) {
			prec[ij] = 0.0f;
			rec[ij] = 0.0f;
			tm[ij] = 0;
		}
		starLB clustering = new starLB();
		
		// Arguments: args[0] is the item count k, args[1] the pair file, args[2] the number of
		// categories and args[3] the category file.
		int k = Integer.valueOf(args[0]);
		
		clustering.intialize(k);
		long start = System.currentTimeMillis();
		
		// intialize must run before readSecondMyFile, which sizes its lookup from mySize and
		// writes into actualDistance and myNameString.
		clustering.readFirstMyFile(args[1]);	
		clustering.readSecondMyFile(args[1]);
	
		long stop = System.currentTimeMillis();
		long timeRange = stop - start;
		int count = 0;
		
		stthreshold = new StringTokenizer(google);
		while ( stthreshold.hasMoreTokens() ) {
			String threshold = stthreshold.nextToken().trim();
			
			start = System.currentTimeMillis();
			
			// Per-threshold arrays are rebuilt so adjacency and scores from one threshold do not
			// carry into the next. process also resets myName to the identity before sorting
			// permutes it.
			clustering.intialize2(k); 
			clustering.process(Float.valueOf(threshold));
			clustering.processing();
			// The order matters: process builds myAdj and MycutValue, processing overwrites
			// myScore from them, sorting orders myName by score, and doClustering reads myName
			// from its end.
			clustering.sorting( 0, k-1, k );
			clustering.doClustering();			
			
			stop = System.currentTimeMillis();
			long time = stop - start;
			
			String temp = clustering.calculatePRF( args[2], args[3], k );
			StringTokenizer stemp = new StringTokenizer(temp);
			float precision = Float.valueOf(stemp.nextToken().trim());
			float recall = Float.valueOf(stemp.nextToken().trim());
			
			prec[count] = precision;
			rec[count] = recall;
			// Each entry adds the one-time load time to this threshold's clustering time, and the
			// time spent in calculatePRF is not counted.
			tm[count] = timeRange + time;
			count ++;
		}
		
		stthreshold = new StringTokenizer(google);
		for (int ij=0;ij<sizeThreshold;ij++) {
			String threshold = stthreshold.nextToken();
			float precision = 0.0f;
			float recall = 0.0f;
			float Fvalue = 0.0f;
			long Time = 0;
			precision = prec[ij];
			recall = rec[ij];
			Time = tm[ij];
			// Harmonic mean, so precision 0.6 and recall 0.75 give 0.9/1.35 ≈ 0.667; the guard
			// keeps 0 when both are 0.
			if (precision + recall > 0)
				Fvalue = 2*precision*recall/(precision+recall);
			System.out.println("starLB threshold: "+threshold+" precision: "+precision+" recall: "+recall+" F1: "+Fvalue+" time: "+Time+" miliseconds");
		}
	}
	
	/**
	 * Permutation of item indices that sorting reorders together with myScore.
	 */
	public int[] myName; //Name of process
	public String[] myNameString;

	/*cosine distance*/
	public double actualDistance[][];
	/**
	 * Cluster id, starting at 1, for items chosen as centers and 0 for every other item.
	 */
	public int[] myCenter;
	/**
	 * Set to 1 once an item is a center or a neighbour of one.
	 */
	public int[] myMark;
	public double[] myScore;
	/**
	 * Space-separated neighbour indices, each followed by a space.
	 */
	public String[] myAdj;
	
	/**
	 * Set by readFirstMyFile from the third column. minValue starts at 0, so it only moves below 0
	 * when negative values occur, and ranValue is the mean minus that minimum.
	 */
	public float minValue = 0;
	public float maxValue = 0;
	public float aveValue = 0;
	public float ranValue = 0;
	
	public int mySize;
	public int currentCluster = 1;
	public String[] nameCat;
	public String[] clusterInfo;
	public Vector[] memberCat;
	public int[] countMemberCat;
	public int exactNoCluster = 0;
	public String[] naming;
		
	public static String google = "1";
	
	/**
	 * Cutoff from the last process call, which processing reuses as the weight c/(c+1).
	 */
	public double MycutValue;
	void intialize( int k ) {    //initialize myData 
		mySize = k;
		actualDistance = new double[k][k];
		myNameString = new String[k];
		myName = new int[k];
		for( int i = 0; i < k; i ++ ) {
			for ( int j = 0; j < k; j ++ ) {
				actualDistance[i][j] = 0;
			}
		}
	}
	
	void intialize2(int k) {
		myCenter = new int[k];
		myMark = new int[k];
		myScore = new double[k];
		myAdj = new String[k];
		for ( int i = 0; i < k; i ++ ) {
			myCenter[i] = 0;
			myMark[i] = 0;
			myScore[i] = 0.0;
			myAdj[i] = "";
		}			
	}	
				
	/**
	 * The sizeDoc argument is ignored and recounted as the total members of non-"none" categories.
	 * Each line of ms is a category name followed by member labels, and a "none" line instead
	 * lists labels left out of cluster sizes. cs must be at least the number of non-none lines,
	 * because i indexes arrays of that size.
	 */
	String calculatePRF(String cs, String ms, int sizeDoc) {
		sizeDoc = 0;
		int noCat = Integer.valueOf(cs);
		nameCat = new String[noCat];
		memberCat = new Vector[noCat];
		countMemberCat = new int[noCat];
		for (int j=0;j<noCat;j++) {
			memberCat[j] = new Vector();
			countMemberCat[j] = 0;
		}
		
		String filename = ms;
		DataInputStream dis = null;		
		String record = null; // record readLine

		// None category
		Vector ignore = new Vector();
		
		try {
			File f = new File(filename);
			FileInputStream fis = new FileInputStream(f);
			BufferedInputStream bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);

			int i = 0;
			while( ( record = dis.readLine() ) != null) {
				StringTokenizer st = new StringTokenizer(record);
				
				String hnameCat = st.nextToken().trim();
				if( hnameCat.equalsIgnoreCase("none") ) {
					while( st.hasMoreTokens() ) {
						String temp = st.nextToken().trim();
						ignore.add( temp );
					}
				} else {
					nameCat[i] = hnameCat;
					while( st.hasMoreTokens() ) {
						String temp = st.nextToken().trim();
						memberCat[i].add( temp );
						countMemberCat[i]++;
						sizeDoc++;
					}
					i++;
				}
			}
		} catch (IOException e) {
			System.out.println("Uh oh, got an IOException error!" + e.getMessage());
		} finally {
			if( dis != null ) {
				try {
					dis.close();
				} catch (IOException ioe) {
				}
			}
		}	
		//Calculating
		float weightedPrecision = 0;
		float weightedRecall = 0;
		float weightedFvalue = 0;
		for( int newc = 0; newc < noCat; newc++ ) {		
			float maxPrecision = 0;
			float maxRecall = 0;
			float maxFvalue = 0;
			// Finds the cluster with the best score for this category. Example: a category of 4
			// and a cluster with 5 non-ignored members, 3 of them in the category, give P=0.6,
			// R=0.75 and a score of 0.45/1.35 ≈ 0.333.
			for( int i = 0; i < exactNoCluster; i++ ) {
				int temp = 0;
				StringTokenizer zt = new StringTokenizer( clusterInfo[i] );
				int countMember = 0;
				while( zt.hasMoreTokens() ) {
					String temps = zt.nextToken().trim(); 
					if( ignore.indexOf( temps ) < 0 ) {
						countMember++;
						if( memberCat[newc].indexOf( temps ) >= 0 ) {
							temp++;
						}
					}
				}
				if( countMember > 0 ) {
					float tempP = 0, tempR = 0, tempFvalue = 0;
					tempP = 1.0f * temp / (1.0f * countMember);
					tempR = 1.0f * temp / (1.0f * countMemberCat[newc]);
					// The score compared between clusters is P*R/(P+R).
					if( tempP + tempR > 0 )
						tempFvalue = tempP * tempR / (tempP + tempR);
					else 
						tempFvalue = 0;
					if( tempFvalue > maxFvalue ) {
						maxFvalue = tempFvalue;
						maxRecall = tempR;
						maxPrecision = tempP;
					}
				}
			}
			// Each category's best P and R are weighted by its share of all members; with 4 of 10,
			// the example above adds 0.24 to P and 0.3 to R.
			weightedPrecision += maxPrecision * (1.0f * countMemberCat[newc] / sizeDoc );
			weightedRecall += maxRecall * (1.0f * countMemberCat[newc] / sizeDoc );
			weightedFvalue += maxFvalue * (1.0f * countMemberCat[newc] / sizeDoc );
		}
		// The accumulated F is replaced by one computed from the weighted P and R. main reads only
		// the first two tokens.
		weightedFvalue = weightedPrecision * weightedRecall / (weightedPrecision + weightedRecall );
		String temp = weightedPrecision + " " + weightedRecall + " " + weightedFvalue;
		return temp;
	}
	
	/**
	 * Each line holds two labels and a value, and only the third token is used. For values 0.2,
	 * 0.4 and 0.9: min 0, max 0.9, mean 0.5 and ranValue 0.5. An empty file gives 0/0 in float, so
	 * aveValue becomes NaN.
	 */
	void readFirstMyFile(String myString ) {
		String filename = myString;
		DataInputStream dis = null;		
		String record = null; // record readLine
		try {
			File f = new File(filename);
			FileInputStream fis = new FileInputStream(f);
			BufferedInputStream bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);

			int i = 0;
			float totValue = 0;
			while( ( record = dis.readLine() ) != null) {
				StringTokenizer st = new StringTokenizer(record);
				String one= st.nextToken().trim();
				one = st.nextToken().trim();
				String three = st.nextToken().trim();
				float distance = Float.valueOf(three);
				if (distance<minValue) 
					minValue = distance;
				if (distance>maxValue)
					maxValue = distance;
				totValue+=distance;
				i++;
			}
			aveValue = totValue/(1.0f*i);
			ranValue = aveValue-minValue;
		} catch (IOException e) {
			System.out.println("Uh oh, got an IOException error!" + e.getMessage());
		} finally {
			if( dis != null ) {
				try {
					dis.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
	
	/**
	 * Cutoff is ranValue*flo+minValue, so flo 1 with the stats above gives 0.5. flo 2 would give
	 * 1.0, which is above max 0.9, so the cutoff becomes 1.9 and no pair is linked. myScore counts
	 * neighbours here, but processing replaces it.
	 */
	void process( float flo ) {
		float cutValue = ranValue*flo+minValue;
		if (cutValue>maxValue) 
			cutValue = maxValue+1;
		MycutValue = cutValue;
		for( int o = 0; o < mySize; o++ ) {
			myName[o] = o;
			for( int t = 0; t < mySize; t++ ) {
				double distance = actualDistance[o][t];
				if( distance >= cutValue ) {
					myScore[o] += 1.0;
					myAdj[o] += t + " ";
				} 
			}
		}
	}
	
	/**
	 * Labels look like prefix:number, and the number must lie in 0..mySize to index indexNameFlo.
	 * Dense indices follow first appearance: for "d:7 d:3 0.8", d:7 gets 0, d:3 gets 1, and the
	 * value 0.8 goes into both [0][1] and [1][0].
	 */
	void readSecondMyFile(String myString ) {
		naming = new String[mySize + 1];		
		String filename = myString;
		DataInputStream dis = null;		
		String record = null; // record readLine
		try {
			File f = new File(filename);
			FileInputStream fis = new FileInputStream(f);
			BufferedInputStream bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);

			int index = 0;
			int[] indexNameFlo = new int[mySize + 1];
			for( int z = 0 ; z < mySize + 1; z++ ) indexNameFlo[z] = -1; 
			while( ( record = dis.readLine() ) != null) {
				StringTokenizer st = new StringTokenizer(record);
				String one= st.nextToken().trim();
				String two = st.nextToken().trim();
				String three = st.nextToken().trim();
				float distance = Float.valueOf(three);
				StringTokenizer st1= new StringTokenizer(one,":");
				StringTokenizer st2 = new StringTokenizer(two,":");
				String temp1 = st1.nextToken();
				String temp2 = st2.nextToken();
				String temp3 = st1.nextToken();
				String temp4 = st2.nextToken();
				int o = Integer.valueOf(temp3);
				int t = Integer.valueOf(temp4);
				temp1 = temp1+":"+o;
				temp2 = temp2+":"+t;
				if( indexNameFlo[o] >= 0 ) {
					o = indexNameFlo[o];					
				} else {
					indexNameFlo[o] = index;
					naming[index] = temp1;
					o = index;
					index++;
				}
				if( indexNameFlo[t] >= 0 ) {
					t = indexNameFlo[t];					
				} else {
					indexNameFlo[t] = index;
					naming[index] = temp2;
					t = index;
					index++;
				}
				myNameString[o] = temp1;
				myNameString[t] = temp2;
				actualDistance[o][t] = distance;
				actualDistance[t][o] = distance;
			}
			indexNameFlo = null;
			Runtime.getRuntime().gc();
		} catch (IOException e) {
			System.out.println("Uh oh, got an IOException error!" + e.getMessage());
		} finally {
			if( dis != null ) {
				try {
					dis.close();
				} catch (IOException ioe) {
				}
			}
		}
	}	
	
	/**
	 * Quicksort of myScore in ascending order on the range left..right, using myScore[right] as
	 * the pivot and moving myName in step so names follow their scores.
	 */
	void sorting( int left, int right, int size ) {
		boolean cont01 = false, cont02 = false;
		double v, aux03;
		int i, j;
		double t = 0;
		int temp = 0;
		if( left < right ) {
			v = myScore[right];
			i = left - 1;
			j = right;
			cont01 = true;
			while ( cont01 ) {				
				cont02 = true;				
				// The bounds i+1 < size and j > 0 keep both scans inside the arrays.
				while ( cont02 && i + 1 < size ) {	
					i = i + 1;
					aux03 = myScore[i];
					if ( !( aux03 < v ) ) {
						cont02 = false;						
					} else {
						cont02 = true;						
					}
				}				
				cont02 = true;				
				while ( cont02 && j > 0 ) {					
					j = j - 1;
					aux03 = myScore[j];
					if ( !( v < aux03 ) ) {
						cont02 = false;						
					} else {
						cont02 = true;						
					}
				}				
				t = myScore[i];
				temp = myName[i];				
				myScore[i] = myScore[j];
				myName[i] = myName[j];				
				myScore[j] = t;
				myName[j] = temp;				
				if ( j < i + 1 ) {
					cont01 = false;					
				} else {
					cont01 = true;					
				}
			}			
			// The loop's final swap crossed the pointers, so these steps undo it using t and temp,
			// then move the pivot from right into position i.
			myScore[j] = myScore[i];
			myName[j] = myName[i];
			myScore[i] = myScore[right];
			myName[i] = myName[right];
			myScore[right] = t;
			myName[right] = temp;
			sorting(left, i - 1, size);
			sorting(i + 1, right, size);
		}
	}
	
	/**
	 * Each item's score becomes the mean over ordered pairs of distinct neighbours of cos1*cos2 +
	 * c/(c+1)*sin1*sin2, with sin derived from cos, so values are expected within [-1,1]. Example:
	 * cos 0.6 and 0.8 with c=0.5 give 0.48+0.16=0.64. Both orders are counted, so the mean stays
	 * 0.64.
	 */
	void processing() {
		for ( int i=0; i < mySize; i++) {
			String temp = myAdj[i];
			StringTokenizer sttemp = new StringTokenizer(temp);
			double score = 0;
			int numberSim = 0;
			while( sttemp.hasMoreTokens() ) {
				int t = Integer.parseInt(sttemp.nextToken().trim());
				StringTokenizer sttemp2 = new StringTokenizer(temp);
				while( sttemp2.hasMoreTokens() ) {
					int t1 = Integer.parseInt(sttemp2.nextToken().trim());
					double dtemp = 0.0;
					if(t != t1){
						double cos1 = actualDistance[i][t];
						double cos2 = actualDistance[i][t1];
						double sin1 = Math.sqrt(1-cos1*cos1);
						double sin2 = Math.sqrt(1-cos2*cos2);
						dtemp = cos1*cos2+(MycutValue)/(MycutValue+1)*sin1*sin2;
						score+=dtemp;
						numberSim++;
					}
				}
			}
			// A node with fewer than two neighbours has no pairs and keeps the score 0.
			if (numberSim > 0) score/=(1.0f*numberSim);
			myScore[i]=score;
		}
	}
	
	/**
	 * Walks items from the highest score down. An unmarked item becomes a new center, and its
	 * neighbours are marked so they cannot become centers.
	 */
	void doClustering() {
		int mySizeCopy = mySize;
		int currentProcess = 0;
		// mySizeCopy counts unmarked items, and the walk ends once every item is covered.
		for( int i = mySize - 1; mySizeCopy > 0; i-- ) {
			currentProcess = myName[i];
			if ( myMark[currentProcess] == 0 ) {
				myMark[currentProcess] = 1;
				mySizeCopy--;

				myCenter[currentProcess] = currentCluster;
				currentCluster++;
				
				StringTokenizer st = new StringTokenizer(myAdj[currentProcess]);
				while ( st.hasMoreTokens() ) {
					String temp = st.nextToken().trim();
					int t = Integer.valueOf(temp);
					// Neighbours that are already marked are not counted again, though they still
					// appear in this center's member list, so one item can belong to several
					// clusters.
					if ( myMark[t] != 1 ) {
						myMark[t] = 1;
						mySizeCopy--;
					}
				}
			}
		}

		// Has currentCluster slots because ids start at 1. Only the first exactNoCluster are
		// filled, in item-index order, each with the center's label followed by its neighbours'
		// labels.
		clusterInfo = new String[currentCluster];
		for ( int ix = 0; ix < currentCluster; ix++ )
			clusterInfo[ix] = "";
		int ci = 0; //cluster index
		for ( int j = 0; j < mySize; j++) {
			int cluster = myCenter[j];
			if( cluster > 0 ) {
				exactNoCluster++;

				String members= myNameString[j] + " ";
				StringTokenizer st = new StringTokenizer(myAdj[j]);
				while ( st.hasMoreTokens() ) {
					int t = Integer.valueOf(st.nextToken().trim());
					members +=  myNameString[t] + " " ;
				}
				clusterInfo[ci] = members;
				ci++;
			}
		}
	}	
}
