/*
 * Tests whether a discovered participant advertises locators of certain kind numbers, with one
 * method for kinds 4 or 8 and one for kinds 1 or 2. Both methods look at the same four locator
 * lists in the participant data: default unicast, default multicast, secondary default multicast
 * and secondary default unicast. Each returns true at the first match it finds.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;

/**
 * Helper class that organizes the different locator kind checks. 
 */

public final class LocatorKindChecks {

	/**
	 * Only the first locator of each list is examined, and a null or empty list is skipped, so a
	 * list holding a kind 1 locator followed by a kind 4 locator does not match here.
	 */
	private static boolean anyLocatorOfKind48(DiscoveredParticipantData pd){
    	if (pd.defaultUnicastLocatorList!=null && pd.defaultUnicastLocatorList.length>0 &&
    			(pd.defaultUnicastLocatorList[0].getKind()==4 
    				|| pd.defaultUnicastLocatorList[0].getKind()==8)) return true;
    	
    	if (pd.defaultMulticastLocatorList!=null && pd.defaultMulticastLocatorList.length>0 &&
    			(pd.defaultMulticastLocatorList[0].getKind()==4 
    				|| pd.defaultMulticastLocatorList[0].getKind()==8)) return true;
    	
    	if (pd.secondaryDefaultMulticastLocatorList!=null && pd.secondaryDefaultMulticastLocatorList.length>0 &&
    			(pd.secondaryDefaultMulticastLocatorList[0].getKind()==4 
    				|| pd.secondaryDefaultMulticastLocatorList[0].getKind()==8)) return true;
    	
    	if (pd.secondaryDefaultUnicastLocatorList!=null && pd.secondaryDefaultUnicastLocatorList.length>0 &&
    			(pd.secondaryDefaultUnicastLocatorList[0].getKind()==4 
    				|| pd.secondaryDefaultUnicastLocatorList[0].getKind()==8)) return true;
		
		return false;
	}
	
	
	/**
	 * Same scan as the kinds 4/8 check but for kinds 1 or 2; a participant whose four lists are
	 * all null or empty gives false from both checks.
	 */
	private static boolean anyLocatorOfKind12(DiscoveredParticipantData pd){
    	if (pd.defaultUnicastLocatorList!=null && pd.defaultUnicastLocatorList.length>0 &&
    			(pd.defaultUnicastLocatorList[0].getKind()==1 
    				|| pd.defaultUnicastLocatorList[0].getKind()==2)) return true;
    	
    	if (pd.defaultMulticastLocatorList!=null && pd.defaultMulticastLocatorList.length>0 &&
    			(pd.defaultMulticastLocatorList[0].getKind()==1 
    				|| pd.defaultMulticastLocatorList[0].getKind()==2)) return true;
    	
    	if (pd.secondaryDefaultMulticastLocatorList!=null && pd.secondaryDefaultMulticastLocatorList.length>0 &&
    			(pd.secondaryDefaultMulticastLocatorList[0].getKind()==1 
    				|| pd.secondaryDefaultMulticastLocatorList[0].getKind()==2)) return true;
    	
    	if (pd.secondaryDefaultUnicastLocatorList!=null && pd.secondaryDefaultUnicastLocatorList.length>0 &&
    			(pd.secondaryDefaultUnicastLocatorList[0].getKind()==1 
    				|| pd.secondaryDefaultUnicastLocatorList[0].getKind()==2)) return true;
		
		return false;
	}
	
	
}
