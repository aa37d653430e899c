/*
 * Groups k items into overlapping star clusters using a file of pairwise similarity scores, then
 * scores the result against a category file. main reads the pair file twice: readFirstMyFile
 * collects the minimum, maximum and mean score, and readSecondMyFile fills the symmetric
 * actualDistance matrix under compact indices. For each threshold the calls must run as
 * intialize2, process, processing, sorting, doClustering, because each step reads arrays the step
 * before fills. Items are visited from highest summed similarity down; each uncovered item becomes
 * a center covering its above-cut neighbours. calculatePRF then matches every category to its best
 * cluster and weights the results by category size.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

class starSum {

    /**
     * Permutation of compact indices: process sets it to the identity and sorting reorders it
     * together with myScore, so after sorting myName[i] is the item with the i-th smallest score.
     */
    public int[] myName;
    public String[] myNameString;
    /**
     * Symmetric similarity matrix over compact indices; pairs absent from the file stay 0, and so
     * does the diagonal unless a line lists an item with itself.
     */
    public double[][] actualDistance;

    /**
     * Cluster number, counted from 1, for items chosen as centers; 0 for every other item.
     */
    public int[] myCenter;
    /**
     * Set to 1 once an item is a center or a neighbour of one; doClustering stops when all k items
     * are marked.
     */
    public int[] myMark;
    /**
     * Holds the neighbour count after process, then the summed similarity after processing, which
     * is the key sorting uses.
     */
    public double[] myScore;
    /**
     * Space-separated compact indices of the neighbours whose similarity reaches the cut value,
     * each followed by a space.
     */
    public String[] myAdj;

    /**
     * minValue and maxValue start at 0 and are only ever widened, so the minimum never exceeds 0
     * and the maximum never drops below 0.
     */
    public float minValue = 0;
    public float maxValue = 0;
    public float aveValue = 0;
    public float ranValue = 0;

    public int mySize ;

    /**
     * Next cluster number to hand out; after one doClustering call it is one more than the number
     * of centers.
     */
    public int currentCluster = 1;

    public String[] nameCat;
    /**
     * One member list per center, center name first; the last slot stays empty because cluster
     * numbers start at 1.
     */
    public String[] clusterInfo;
    public Vector[] memberCat;
    public int[] countMemberCat;
    public int exactNoCluster = 0;
    
    /**
     * Name recorded for each compact index when that index is first assigned.
     */
    public String[] naming;

    // Space-separated list of thresholds to evaluate
    public static String google = "1";

    public double MycutValue;

    /**
     * Expects args[0] = number of items k, args[1] = pair file, args[2] = number of categories and
     * args[3] = category file.
     */
    public static void main(String[] args) {
        StringTokenizer stthreshold = new StringTokenizer(google);
        int sizeThreshold = stthreshold.countTokens();
        float[] prec = new float[sizeThreshold];
        float[] rec = new float[sizeThreshold];
        long[] tm = new long[sizeThreshold];
        for (int ij=0; ij< sizeThreshold; ij++) {
            prec[ij] = 0;
            rec[ij] = 0;
            tm[ij] = 0;
        }

        starSum clustering = new starSum();
        int k = Integer.valueOf(args[0]);
        clustering.intialize(k);
        // File loading is timed once and its cost is added to each threshold's clustering time;
        // the evaluation in calculatePRF is not timed.
        long start = System.currentTimeMillis();
        clustering.readFirstMyFile(args[1]);
        clustering.readSecondMyFile(args[1]);
        long stop = System.currentTimeMillis();
        long timeRange = stop-start;
        int count = 0;

        stthreshold = new StringTokenizer(google);
        while (stthreshold.hasMoreTokens()) {
            String threshold = stthreshold.nextToken().trim();
            start = System.currentTimeMillis();
            // process appends to myAdj and adds to myScore, so the arrays must be reallocated here
            // or a later threshold would build on the previous one's results.
            clustering.intialize2(k);
            clustering.process(Float.valueOf(threshold));
            clustering.processing();
            clustering.sorting(0, k - 1, k);
            clustering.doClustering();
            stop = System.currentTimeMillis();
            long timeRange1 = timeRange + stop-start;

            String temp = clustering.calculatePRF(args[2], args[3], k);
            StringTokenizer stemp = new StringTokenizer(temp);
            // Only precision and recall are taken from calculatePRF's result; F1 is recomputed
            // below as 2PR/(P+R) and stays 0 when both are 0.
            float precision = Float.valueOf(stemp.nextToken().trim()).floatValue();
            float recall = Float.valueOf(stemp.nextToken().trim()).floatValue();

            prec[count] = precision;
            rec[count] = recall;
            tm[count] = timeRange1;

            count ++;

        }

        stthreshold = new StringTokenizer(google);
        for (int ij=0; ij< sizeThreshold; ij++) {
            String threshold = stthreshold.nextToken();
            float precision = 0;
            float recall = 0;
            float Fvalue = 0;
            long Time = 0;

            precision = prec[ij];
            recall = rec[ij];
            Time = tm[ij];
            if ((precision + recall) > 0) {
                Fvalue = (2 * precision * recall) / (precision  + recall);
            }

            System.out.println("starSum threshold: " + threshold + " precision: " + precision + " recall: " + recall + " F1: "  + Fvalue + " time: " +  Time + " miliseconds");
        }

    }

    /**
     * Allocates the arrays both file readers index into, so it must run before either of them.
     */
    void intialize(int k)
    {
        mySize = k;
        actualDistance = new double[k][k];
        myNameString = new String[k];
        myName = new int[k];

        for(int i = 0; i < k; i++)
        {
            for(int j = 0; j < k; j++)
            {
                actualDistance[i][j] = 0;
            }
        }
    }

    void intialize2(int k)
    {
        myCenter = new int[k];
        myMark = new int[k];
        myScore = new double[k];
        myAdj = new String [k];

        for(int i = 0; i < k; i++)
        {
            myCenter[i] = 0;
            myMark[i] = 0;
            myScore[i] = 0;
            myAdj[i] = "";
        }
    }

    // Each line of the category file: category name followed by its members;
    // a line starting with "none" lists members to ignore.
    String calculatePRF(String cs, String ms, int sizeDoc)
    {
        int j;
        // The incoming sizeDoc is discarded and recounted as the total number of category members,
        // the denominator of the weights below.
        sizeDoc = 0;
        // cs gives the number of non-"none" lines in the category file; nameCat and memberCat are
        // indexed in that line order.
        int noCat = Integer.valueOf(cs).intValue();

        nameCat = new String[noCat];
        memberCat = new Vector[noCat];
        countMemberCat = new int[noCat];
        for(j = 0; j < noCat; j++) {
            memberCat[j] = new Vector();
            countMemberCat[j] = 0;
        }

        String filename = ms;
        DataInputStream dis=null;
        String record=null;

        Vector ignore = new Vector();
        try {
            File f = new File(filename);
            FileInputStream fis = new FileInputStream(f);
            BufferedInputStream bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);
            int i = 0;
            while (( record=dis.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(record);
                String hnameCat = st.nextToken().trim();
                // Names on a "none" line are dropped from cluster sizes and overlap counts, but
                // not from category sizes.
                if(hnameCat.equalsIgnoreCase("none")) {
                    while(st.hasMoreTokens()) {
                        String temp = st.nextToken().trim();
                        ignore.add(temp);
                    }
                }
                else {
                    nameCat[i] = hnameCat;
                    while(st.hasMoreTokens()) {
                        String temp = st.nextToken().trim();
                        memberCat[i].add(temp);
                        countMemberCat[i] ++;
                        sizeDoc ++;
                    }
                    i ++;
                }
            }
        } catch (IOException e) {
            System.out.println("Uh oh, got an IOException error!" + e.getMessage());
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ignored) {}
            }
        }

        float weightedPrecision = 0;
        float weightedRecall = 0;
        float weightedFvalue = 0;

        for(int newc = 0; newc < noCat; newc ++) {
            float maxPrecision = 0;
            float maxRecall = 0;
            float maxFvalue = 0;

            // Picks the cluster with the highest F for this category. Example: a 4-member category
            // and a cluster of 5 non-ignored members, 3 of them in the category, give P = 3/5 =
            // 0.6, R = 3/4 = 0.75 and F = 0.45/1.35 ≈ 0.333.
            for(int i = 0; i < exactNoCluster; i ++) {
                int temp = 0;
                StringTokenizer zt = new StringTokenizer(clusterInfo[i]);
                int countMember = 0;
                while(zt.hasMoreTokens()) {
                    String temps = zt.nextToken().trim();
                    // Matching is exact string equality on names in the "prefix:number" form that
                    // readSecondMyFile builds.
                    if(ignore.indexOf(temps) < 0) {
                        countMember ++;
                        if(memberCat[newc].indexOf(temps) >= 0) {
                            temp ++;
                        }
                    }
                }
                if(countMember > 0) {
                    float tempP = 0;
                    float tempR = 0;
                    float tempFvalue = 0;
                    tempP = (1.0f * temp) / (1.0f * countMember);
                    tempR = (1.0f * temp) / (1.0f * countMemberCat[newc]);
                    if((tempP + tempR) > 0) {
                        tempFvalue = (tempP * tempR) / (tempP + tempR);
                    } else {
                        tempFvalue = 0;
                    }

                    // The strict comparison keeps the first cluster on ties; a category with no
                    // overlapping cluster adds 0 to all three sums.
                    if(tempFvalue > maxFvalue) {
                        maxFvalue = tempFvalue;
                        maxRecall = tempR;
                        maxPrecision = tempP;
                    }
                }
            }
            // Each category's best scores are weighted by its share of all listed members, so the
            // weights add up to 1.
            weightedPrecision += maxPrecision * (1.0f * countMemberCat[newc]/sizeDoc);
            weightedRecall += maxRecall * (1.0f * countMemberCat[newc]/sizeDoc);
            weightedFvalue += maxFvalue * (1.0f * countMemberCat[newc]/sizeDoc);
        }
        // The weighted F sum is replaced by P*R/(P+R) computed from the weighted precision and
        // recall.
        weightedFvalue = (weightedPrecision * weightedRecall) / (weightedPrecision + weightedRecall);
        String temp = weightedPrecision + " "  + weightedRecall + " " + weightedFvalue;
        return temp;
    }

    /**
     * Uses only the third token of each line as a score; the first two tokens are skipped.
     */
    void readFirstMyFile(String myString)
    {
        String filename = myString;
        DataInputStream dis=null;
        String record=null;
        try {
            File f = new File(filename);
            FileInputStream fis = new FileInputStream(f);
            BufferedInputStream bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);
            int i = 0;
            float totValue = 0;
            while (( record=dis.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(record);
                String one = st.nextToken().trim();
                one = st.nextToken().trim();
                String three = st.nextToken().trim();
                float distance = Float.valueOf(three).floatValue();
                if(distance < minValue) {
                    minValue = distance;
                }
                if(distance > maxValue) {
                    maxValue = distance;
                }
                totValue = totValue + distance;
                i ++;
            }
            // Example: scores 0.2, 0.4 and 0.9 give min 0 (the start value), max 0.9, average 0.5
            // and range 0.5. An empty file gives 0/0, a NaN average.
            aveValue = totValue /(1.0f * i);
            ranValue = (aveValue - minValue);
        } catch (IOException e) {
            System.out.println("Uh oh, got an IOException error!" + e.getMessage());
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ignored) {}
            }
        }
    }

    void process(float flo)
    {
        // Places the cut a fraction flo of the way from the minimum to the average: with the
        // numbers above and flo = 1 the cut is 0.5. A cut above the maximum is raised to max + 1,
        // so no pair passes it; a NaN cut passes none either, since every comparison with NaN is
        // false.
        float cutValue = (ranValue * flo) + minValue;
        if(cutValue > maxValue) { cutValue = maxValue + 1; }
        MycutValue = cutValue;

        for(int o = 0; o < mySize; o++)
        {
            myName[o] = o;
            for(int t = 0; t < mySize; t++)
            {
                double distance = actualDistance[o][t];
                // The diagonal is checked too, so an item counts as its own neighbour when its
                // self-similarity, 0 unless listed, reaches the cut.
                if(distance >= cutValue)
                {
                    myScore[o] = myScore[o] + 1;
                    myAdj[o] = myAdj[o] + t + " ";
                }
            }
        }
    }

    /**
     * Reads lines of the form "prefix:number prefix:number similarity".
     */
    void readSecondMyFile(String myString)
    {
        naming = new String[mySize + 1];
        String filename = myString;
        DataInputStream dis=null;
        String record=null;
        try {
            File f = new File(filename);
            FileInputStream fis = new FileInputStream(f);
            BufferedInputStream bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);

            // index is the next unused compact index; indexNameFlo maps each raw number after the
            // colon to its compact index, or -1 if unseen, so raw numbers must lie in 0..k and at
            // most k distinct numbers fit the matrix.
            int index = 0;
            int[] indexNameFlo = new int[mySize + 1];
            for (int z = 0; z< mySize + 1; z ++ ) {
                indexNameFlo[z] = -1;
            }
            while (( record=dis.readLine()) != null)
            {
                StringTokenizer st = new StringTokenizer(record);
                String one = st.nextToken().trim();
                String two = st.nextToken().trim();
                String three = st.nextToken().trim();
                float distance = Float.valueOf(three).floatValue();

                StringTokenizer st1 = new StringTokenizer(one,":");
                StringTokenizer st2 = new StringTokenizer(two,":");

                String temp1 = st1.nextToken();
                String temp2 = st2.nextToken();

                String temp3 = st1.nextToken();
                String temp4 = st2.nextToken();

                int o = Integer.valueOf(temp3).intValue();
                int t = Integer.valueOf(temp4).intValue();
                // Names are rebuilt from the parsed number, so "d:007" and "d:7" become the same
                // name "d:7".
                temp1 += ":" + o;
                temp2 += ":" + t;

                // Map original ids to consecutive indices in order of first appearance
                if (indexNameFlo[o] >= 0) {
                    o = indexNameFlo[o];
                } else {
                    indexNameFlo[o] = index;
                    naming[index] = temp1;
                    o = index;
                    index ++;
                }

                if (indexNameFlo[t] >= 0) {
                    t = indexNameFlo[t];
                } else {
                    indexNameFlo[t] = index;
                    naming[index] = temp2;
                    t = index;
                    index ++;
                }
                myNameString[o] = temp1;
                myNameString[t] = temp2;

                // Each pair is stored in both directions; a pair listed again overwrites the
                // earlier value.
                actualDistance[o][t] = distance;
                actualDistance[t][o] = distance;
            }
            indexNameFlo = null;
            Runtime.getRuntime().gc();
        } catch (IOException e) {
            System.out.println("Uh oh, got an IOException error!" + e.getMessage());
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ignored) {}
            }
        }
    }

    // Quicksort of myScore in ascending order, keeping myName in step
    void sorting(int left, int right, int size)
    {
        double t = 0;
        int temp = 0;

        if(left < right)
        {
            // The rightmost element is the pivot.
            double v = myScore[right];

            int i = left - 1;
            int j = right;

            boolean cont01 = true;
            while(cont01)
            {
                boolean cont02 = true;
                // Both scans are bounded, i below size and j above 0, so they stop even when no
                // element stops them.
                while(cont02 && (i + 1) < size)
                {
                    i++;
                    double aux03 = myScore[i];
                    if(aux03 < v)
                    {
                        cont02 = true;
                    }
                    else
                    {
                        cont02 = false;
                    }
                }

                cont02 = true;
                while(cont02 && j > 0)
                {
                    j = j - 1;
                    double aux03 = myScore[j];
                    if(v < aux03)
                    {
                        cont02 = true;
                    }
                    else
                    {
                        cont02 = false;
                    }
                }

                // The swap comes before the crossing test, so the last swap inside the loop
                // happens after i and j have crossed.
                t = myScore[i];
                temp = myName[i];
                myScore[i] = myScore[j];
                myName[i] = myName[j];
                myScore[j] = t;
                myName[j] = temp;
                if(j < (i + 1))
                {
                    cont01 = false;
                }
                else
                {
                    cont01 = true;
                }

            }
            // t and temp still hold the values that were at i before that last swap. These
            // assignments undo it and move the pivot from right to i, which is its sorted
            // position.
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
     * Replaces each item's neighbour count with the sum of its similarities to the neighbours in
     * myAdj, so sorting ranks items by total similarity.
     */
    void processing()
    {
        for(int i = 0; i < mySize; i++)
        {
            String temp = myAdj[i];
            StringTokenizer sttemp = new StringTokenizer(temp);
            double score = 0;
            int numberSim = 0;

            while(sttemp.hasMoreTokens())
            {
                int t = Integer.parseInt(sttemp.nextToken().trim());
                score = score + actualDistance[i][t];
                numberSim++;
            }
            myScore[i] = score;
        }
    }

    void doClustering() {
        int mySizeCopy = mySize;

        // Walking myName from the end visits items in descending score order. mySizeCopy counts
        // items still uncovered, and the loop ends once all are covered.
        int i = mySizeCopy - 1;
        while(mySizeCopy > 0)
        {
            int currentProcess = myName[i];
            // Only an uncovered item becomes a center. Its uncovered neighbours get marked, but
            // neighbours that are already covered stay in its adjacency list, so clusters can
            // overlap.
            if(myMark[currentProcess] == 0)
            {
                myMark[currentProcess] = 1;
                mySizeCopy--;
                myCenter[currentProcess] = currentCluster;
                currentCluster++;

                StringTokenizer st = new StringTokenizer(myAdj[currentProcess]);
                while(st.hasMoreTokens()) {
                    String temp = st.nextToken().trim();
                    int t = Integer.valueOf(temp).intValue();
                    if(myMark[t] != 1)
                    {
                        myMark[t] = 1;
                        mySizeCopy--;
                    }
                }
            }
            i--;
        }

        // Collect the members of each star cluster
        clusterInfo = new String[currentCluster];
        for(int ix = 0; ix < currentCluster; ix++) {
            clusterInfo[ix] = "";
        }
        int ci =0;
        // Clusters are listed in compact-index order of their centers, not in cluster-number
        // order. Each list holds the center name and then every neighbour in myAdj, which repeats
        // the center when it is its own neighbour.
        for(int j = 0; j < mySize; j++)
        {
            int cluster = myCenter[j];
            if(cluster > 0) {
                exactNoCluster ++;
                
                String members = myNameString[j] + " ";
                StringTokenizer st = new StringTokenizer(myAdj[j]);
                while(st.hasMoreTokens()) {
                        int t = Integer.valueOf(st.nextToken().trim()).intValue();
                        members = members + myNameString[t] + " ";
                }
                clusterInfo[ci] = members;
                ci ++;
                
            }
        }
    }
}
