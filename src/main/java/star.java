/*
 * Clusters k items with the star method and scores the result against a reference categorization,
 * once for each cut value in google. main reads the weights file twice: readFirstMyFile gathers
 * the minimum, maximum and mean weight, then readSecondMyFile maps item labels to dense indices
 * and fills the symmetric actualDistance matrix. For each cut value it resets the per-run arrays,
 * links pairs whose weight reaches the cut (process), counts degrees (processing), sorts items by
 * degree (sorting), picks star centers in falling degree order (doClustering) and compares the
 * clusters with the categories (calculatePRF). Precision, recall, F1 and time are printed per cut
 * value.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Every array is indexed by the dense item index 0..mySize-1 that readSecondMyFile assigns, so
 * intialize must run before the reads and intialize2 before each process call.
 */
class star{
	/**
	 * Item indices reordered together with myScore by sorting; process resets it to 0..mySize-1
	 * before each sort.
	 */
	public int[] myName;
	public String[] myNameString;
	public double[][] actualDistance;
	/**
	 * 0 for non-centers, otherwise the cluster number taken from currentCluster.
	 */
	public int[] myCenter; //center of a cluster
	/**
	 * Set to 1 once an item is a center or a neighbor of one.
	 */
	public int[] myMark; // mark for process
	public double[] myScore; // score of each item (number of adjacent items)
	/**
	 * Space-separated dense indices whose weight to this item reaches the cut, built in process.
	 */
	public String[] myAdj; //string of adjacency
	public float minValue=0;
	public float maxValue=0;
	public float aveValue=0;
	/**
	 * Mean weight minus minimum weight; process scales this span by the cut fraction.
	 */
	public float ranValue=0;
	public int mySize;
	public int currentCluster=1;
	public String[] nameCat ; // category name
	public String[] clusterInfo; // clusters
	public Vector[] memberCat; // members of each category
	public int[] countMemberCat; //number of members of each category
	/**
	 * Number of filled clusterInfo entries; calculatePRF reads only this many.
	 */
	public int exactNoCluster=0;
	public String[] naming; //naming for each process (name:index)
	public static String google="1"; // cut values
	public double MycutValue; // cut value to display
	public static void main (String[] args){
		// google holds the cut values the experiments run with, separated by whitespace, e.g. "0.0 0.1 0.2"
		// args[0]= number of data items
		// args[1]= filename for the weights file
		// args[2]= number of actual categories 
		// args[3]= filename for the actual categorization
		// the results will be displayed on the screen
		StringTokenizer stthreshold=new StringTokenizer(google); //cut values
		int sizeThreshold=stthreshold.countTokens();
		float[] prec=new float[sizeThreshold];
		float[] rec=new float[sizeThreshold];
		long[] tm=new long[sizeThreshold];
		for (int ij=0;ij<sizeThreshold;ij++){
			prec[ij]=0;
			rec[ij]=0;
			tm[ij]=0;
		}
		star clustering = new star();
		// k sizes every array, so the indices after the colon in the weights file must lie in
		// 0..k.
		int k=(Integer.valueOf(args[0])).intValue();
		clustering.intialize(k);
		long start = System.currentTimeMillis();
		clustering.readFirstMyFile(args[1]);
		clustering.readSecondMyFile(args[1]);
		long stop = System.currentTimeMillis();
		// Reading time is measured once and added to the time of every cut value.
		long timeRange=stop-start;
		int count=0;
		stthreshold=new StringTokenizer(google);
		while (stthreshold.hasMoreTokens()){
			String threshold=stthreshold.nextToken().trim();
			start = System.currentTimeMillis();
			clustering.intialize2(k);	
			clustering.process(Float.valueOf(threshold).floatValue());
			clustering.processing();
			clustering.sorting(0,k-1,k);
			clustering.doClustering();
			stop = System.currentTimeMillis();
			long timeRange1=timeRange+stop-start;

			// calculatePRF returns precision, recall and an F value separated by spaces; only the
			// first two are kept, and F1 is recomputed when printing.
			String temp=clustering.calculatePRF(args[2],args[3],k);
			StringTokenizer stemp=new StringTokenizer(temp);
			float precision=Float.valueOf(stemp.nextToken().trim()).floatValue();
			float recall=Float.valueOf(stemp.nextToken().trim()).floatValue();
			prec[count]=precision;
			rec[count]=recall;
			tm[count]=timeRange1;
			count++;
		}
		stthreshold=new StringTokenizer(google);
		for (int ij=0;ij<sizeThreshold;ij++){
			String threshold=stthreshold.nextToken();
			float precision=0;
			float recall=0;
			float Fvalue=0;
			long Time=0;

			precision=prec[ij];
			recall=rec[ij];
			Time=tm[ij];
			// Skips the division when both are 0, leaving F1 at 0; e.g. precision 0.5 and recall 1
			// give 2*0.5*1/1.5 = 0.667.
			if ((precision+recall)>0){
				Fvalue=2*precision*recall/(precision+recall);	
			}
			System.out.println("star threshold: " +threshold+" precision: "+precision+" recall: "+recall+" F1: "+Fvalue+" time: "+Time+" miliseconds");
		}
	}
	/*******************************************************/	
	void intialize(int k){
		// Pairs that never appear in the weights file keep weight 0.
		mySize=k;
		actualDistance=new double[k][k];
		myNameString=new String[k];
		myName = new int[k];
		for (int i=0;i<k;i++){
			for (int j=0;j<k;j++){
				actualDistance[i][j] = 0;
			}	
		}
	}
	/*******************************************************/	
	void intialize2(int k){
		// Resets per-run state so each cut value starts from empty adjacency and unmarked items.
		myCenter = new int[k];
		myMark = new int[k];
		myScore = new double[k];
		myAdj = new String[k];	
		for (int i=0;i<k;i++){
			myCenter[i] = 0;
			myMark[i] = 0;
			myScore[i] = 0;	
			myAdj[i] = "";
		}
	}
	/*******************************************************/
	String calculatePRF(String cs,String ms, int sizeDoc){
		// The passed size is overwritten; it becomes the total number of category members, an item
		// listed in two categories counting twice.
		sizeDoc=0;
		int noCat=(Integer.valueOf(cs)).intValue();
		nameCat=new String[noCat];
		memberCat=new Vector[noCat];
		countMemberCat=new int[noCat];
		for (int j=0;j<noCat;j++){
			memberCat[j]=new Vector();
			countMemberCat[j]=0;
		}
		String filename=ms;
		DataInputStream dis=null;
		String record=null;
		Vector ignore=new Vector();
		try {
			File f=new File(filename);
			FileInputStream fis=new FileInputStream(f);
			BufferedInputStream bis=new BufferedInputStream(fis);
			dis=new DataInputStream(bis);
			int i=0;
			while (( record=dis.readLine())!=null){
				StringTokenizer st=new StringTokenizer(record);
				String hnameCat=st.nextToken().trim();
				// A line headed "none" lists items that are left out of both the cluster sizes and
				// the matches below.
				if (hnameCat.equalsIgnoreCase("none")){
					while (st.hasMoreTokens()){
						String temp=st.nextToken().trim();
						ignore.add(temp);
					}
				}
				else {
					// Categories fill slots in file order, so the file may hold at most noCat
					// lines not headed "none".
					nameCat[i]=hnameCat;
					while (st.hasMoreTokens()){
						String temp=st.nextToken().trim();
						memberCat[i].add(temp);
						countMemberCat[i]++;	
						sizeDoc++;
					}	
					i++;
				}
			}
		}
		catch(IOException e) {
			System.out.println("Uh oh, got an IOException error!" + e.getMessage());
		} 
		finally {
			if( dis != null ) {
				try {
					dis.close();
				} catch( IOException e) {
				}
			}
		}
		float weightedPrecision=0;
		float weightedRecall=0;
		float weightedFvalue=0;
		for (int newc=0;newc<noCat;newc++){
			float maxPrecision=0;
			float maxRecall=0;
			float maxFvalue=0;
			// Picks, for this category, the cluster with the highest score and keeps its precision
			// and recall.
			for (int i=0;i<exactNoCluster;i++){
				int temp=0;
				StringTokenizer zt=new StringTokenizer(clusterInfo[i]);
				int countMember=0;
				while (zt.hasMoreTokens()){
					String temps=zt.nextToken().trim();
						if (ignore.indexOf(temps)<0){
							countMember++;
							if (memberCat[newc].indexOf(temps)>=0){
								temp++;
							}
						}				
				}
				if (countMember>0){
					float tempP=0;
					float tempR=0;
					float tempFvalue=0;
					// E.g. a cluster with 4 counted members, 2 of them in a category of 2, gives
					// P=2/4=0.5 and R=2/2=1.
					tempP=(float)temp/countMember;
					tempR=(float)temp/countMemberCat[newc];
					if ((tempP+tempR)>0){
						// This is P*R/(P+R), half of F1 (0.333 for the example above); halving
						// does not change which cluster wins.
						tempFvalue=(tempP*tempR)/(tempP+tempR);
					}
					else {
						tempFvalue=0;
					}
					if (tempFvalue>maxFvalue){
						maxFvalue=tempFvalue;
						maxRecall=tempR;
						maxPrecision=tempP;
					}
				}
			}
			// Each category's best match is weighted by its share of all category members.
			weightedPrecision+=maxPrecision*((float)countMemberCat[newc]/sizeDoc);
			weightedRecall+=maxRecall*((float)countMemberCat[newc]/sizeDoc);
			weightedFvalue+=maxFvalue*((float)countMemberCat[newc]/sizeDoc);
		}
		// Replaces the accumulated F with P*R/(P+R) of the weighted values; if both are 0 this
		// gives NaN.
		weightedFvalue=(weightedPrecision*weightedRecall)/(weightedPrecision+weightedRecall);
		String temp=weightedPrecision+" "+weightedRecall+" "+weightedFvalue;
		return temp;
	}
	/*******************************************************/
	void readFirstMyFile(String myString){
		String filename=myString;
		DataInputStream dis=null;
		String record=null;
		try {
			File f=new File(filename);
			FileInputStream fis=new FileInputStream(f);
			BufferedInputStream bis=new BufferedInputStream(fis);
			dis=new DataInputStream(bis);
			int i=0;
			float totValue=0F;
			// Each line reads "label:index label:index weight"; only the weight is used here.
			while (( record=dis.readLine())!=null){
				StringTokenizer st=new StringTokenizer(record);
				String one=st.nextToken().trim();
				one=st.nextToken().trim();
				String three=st.nextToken().trim();
				float distance=Float.valueOf(three).floatValue();
				// minValue and maxValue start at 0, so the minimum is at most 0 and the maximum at
				// least 0.
				if (distance<minValue){
					minValue=distance;
				}
				if (distance>maxValue){
					maxValue=distance;
				}
				totValue+=distance;
				i++;
			}
			// An empty file leaves i at 0, making the average NaN.
			aveValue=totValue/(1F*i);
			ranValue=aveValue-minValue;
		}
		catch(IOException e) {
			System.out.println("Uh oh, got an IOException error!" + e.getMessage());
		} 
		finally {
			if( dis != null ) {
				try {
					dis.close();
				} catch( IOException e) {
				}
			}
		}
	}
	/*******************************************************/
	void process(float flo) {
		// E.g. minimum 0, average 0.4 and fraction 0.5 give a cut of 0.4*0.5+0 = 0.2.
		float cutValue=ranValue*flo+minValue;
		// A cut above every weight is raised to maxValue+1, so no pair links.
		if (cutValue>maxValue){
			cutValue=maxValue+1;
		}
        MycutValue=cutValue; 
		for (int o=0;o<mySize;o++){
			// Identity order that sorting will permute alongside myScore.
			myName[o]=o;
			for (int t=0;t<mySize;t++){
				double distance=actualDistance[o][t];
				// An item links to itself only when the cut does not exceed its diagonal weight,
				// which is 0 unless the file lists that pair.
				if (distance>=cutValue){
					myScore[o]+=1;
					myAdj[o]=myAdj[o]+t+" ";
				}
			}	
		}
	}
	/*******************************************************/
	void readSecondMyFile(String myString){
		naming=new String[mySize+1];
		String filename=myString;
		DataInputStream dis=null;
		String record=null;
		try {
			File f=new File(filename);
			FileInputStream fis=new FileInputStream(f);
			BufferedInputStream bis=new BufferedInputStream(fis);
			dis=new DataInputStream(bis);
			int index=0;
			// Maps a file index (0..mySize) to its dense index, -1 until first seen.
			int[] indexNameFlo=new int[mySize+1];
			for (int z=0;z<(mySize+1);z++){
				indexNameFlo[z]=-1;
			}
			while (( record=dis.readLine())!=null){
				StringTokenizer st=new StringTokenizer(record);
				String one=st.nextToken().trim();
				String two=st.nextToken().trim();		
				String three=st.nextToken().trim();
				float distance=Float.valueOf(three).floatValue();
				StringTokenizer st1=new StringTokenizer(one,":");
				StringTokenizer st2=new StringTokenizer(two,":");
				String temp1=st1.nextToken();
				String temp2=st2.nextToken();
				String temp3=st1.nextToken();
				String temp4=st2.nextToken();
				int o=Integer.valueOf(temp3).intValue();
				int t=Integer.valueOf(temp4).intValue();
				temp1+=":"+o;
				temp2+=":"+t;
				// Dense indices follow first appearance: for a first line "x:5 y:2 0.3", x:5
				// becomes 0 and y:2 becomes 1.
				if (indexNameFlo[o]>=0){
					o=indexNameFlo[o];
				}
				else {
					indexNameFlo[o]=index;
					naming[index]=temp1;
					o=index;
					index++;
				}
				if (indexNameFlo[t]>=0){
					t=indexNameFlo[t];
				}
				else {
					indexNameFlo[t]=index;
					naming[index]=temp2;
					t=index;
					index++;
				}
				myNameString[o]=temp1;
				myNameString[t]=temp2;
				// Stored both ways; a later line for the same pair overwrites the weight.
				actualDistance[o][t]=distance;
				actualDistance[t][o]=distance;
			}
			indexNameFlo=null;
			Runtime.getRuntime().gc();		
		}
		catch(IOException e) {
			System.out.println("Uh oh, got an IOException error!" + e.getMessage());
		} 
		finally {
			if( dis != null ) {
				try {
					dis.close();
				} catch( IOException e) {
				}
			}
		}
	}
	/*******************************************************/
	void sorting(int left, int right,int size){ //sort by increasing order
		double t=0;
		int temp=0;
		if (left<right){
			double v=myScore[right];
			int i= left-1;
			int j= right;
			boolean cont01=true;
			while (cont01){
				boolean cont02=true;
				// Bounds keep i below size and j above 0 when no element stops the scan.
				while (cont02 && (i+1)<size){
					i++;
					double aux03=myScore[i];
					if (aux03<v){
						cont02=true;
					}
					else {
						cont02=false;
					}
				}
				cont02=true;
				while (cont02 && j>0){
					j--;
					double aux03=myScore[j];
					if (v<aux03){
						cont02=true;
					}
					else {
						cont02=false;
					}
				}
				t=myScore[i];
				temp=myName[i];
				myScore[i]=myScore[j];
				myName[i]=myName[j];
				myScore[j]=t;
				myName[j]=temp;

				// Once the pointers cross, the swap just made was on crossed positions.
				if (j<(i+1)){
					cont01=false;
				}
				else {
					cont01=true;
				}
			}
			// Undoes that last swap from t and temp, then moves the pivot to i, its final place.
			myScore[j]=myScore[i];
			myName[j]=myName[i];
			myScore[i]=myScore[right];
			myName[i]=myName[right];
			myScore[right]=t;
			myName[right]=temp;
			sorting(left,i-1,size);
			sorting(i+1,right,size);
		}
	}
	/*******************************************************/
	void processing(){
		// Recounts each degree from the adjacency string, one per listed index, matching the tally
		// process made.
		for (int i=0;i<mySize;i++){
			String temp = myAdj[i];
			StringTokenizer sttemp = new StringTokenizer(temp);
			myScore[i]=0;
			while (sttemp.hasMoreTokens()){
				sttemp.nextToken();
				myScore[i]=myScore[i]+1;
			}	
		}

	}
	/*******************************************************/
	void doClustering(){
		// Counts items not yet covered; the loop ends once every item is a center or a neighbor of
		// one.
		int mySizeCopy=mySize;
		// Walks the sorted order from its end, so the highest-degree uncovered item becomes the
		// next center.
		int i= mySizeCopy-1;
		while (mySizeCopy>0){
			int currentProcess = myName[i];
			if (myMark[currentProcess]==0){
				myMark[currentProcess] = 1;
				mySizeCopy--;
				myCenter[currentProcess]=currentCluster;
				currentCluster++;
				StringTokenizer st = new StringTokenizer(myAdj[currentProcess]);
				while (st.hasMoreTokens()){
					String temp = st.nextToken().trim();
					int t=Integer.valueOf(temp).intValue();
					// A neighbor already covered is not counted again, so each item reduces the
					// count exactly once.
					if (myMark[t]!=1){
						myMark[t] = 1;
						mySizeCopy--;
					}
				}			
			}
			i--;
		}
		clusterInfo=new String[currentCluster];
		for (int ix=0;ix<currentCluster;ix++){
			clusterInfo[ix]="";
		}
		int ci=0;
		// Entries follow item index order, not cluster number order.
		for (int j=0;j<mySize;j++){
			int cluster=myCenter[j];
			if (cluster>0){
				exactNoCluster++;
				// Lists the center's label and then every neighbor's, including neighbors covered
				// by an earlier center, so clusters may overlap.
				String members=myNameString[j]+" ";
				StringTokenizer st = new StringTokenizer(myAdj[j]);
				while (st.hasMoreTokens()){
					int t=Integer.valueOf(st.nextToken().trim()).intValue();
					members=members+myNameString[t]+" ";
				}
				clusterInfo[ci]=members;
				ci+=1;
			}
		}
	}
}
