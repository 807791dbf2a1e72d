/*
 * Translates a numeric AWS error code into the cloud storage layer's own error code with a single
 * switch, grouping several source codes onto a shared target. It keeps no state and calls no other
 * code.
 */
package com.teltario.service.cloudstorage.homecloud;

public class HcAwsErrorCoverter {
    // Maps an AWS error code to the cloud storage error code; unlisted codes map to 999
    public static int converter(int awsErrorCode) {
        // Fallback for any code that no case lists, including negatives; for example, 100 stays
        // 999.
        int errorCode = 999;
        
        // Each case assigns a value and breaks, so every input maps to exactly one target; 0 and 2
        // map to themselves.
        switch (awsErrorCode) {
        case 0:
        	errorCode = 0;
        	break;
        	
        case 2:
        	errorCode = 2;
        	break;
        	
        // Codes 224 and 242 both become 3. The grouped cases below work the same way; for example,
        // 417 falls into the group that maps to 5.
        case 224:
        case 242:
        	errorCode = 3;
        	break;
        	
        case 403:
        	errorCode = 4;
        	break;
        	
        case 1:
        case 3:
        case 12:
        case 404:
        case 417:
        	errorCode = 5;
        	break;
        	
        case 216:
        case 218:
        case 223:
        	errorCode = 103;
        	break;
        	
        case 219:
        	errorCode = 104;
        	break;
        	
        case 5:
        	errorCode = 209;
        	break;
        	
        case 250:
        	errorCode = 6006;
        	break;
        	
        case 225:
        case 227:
        case 233:
        case 234:
        case 235:
        case 236:
        case 243:
        case 249:
        case 251:
        case 252:
        case 259:
        case 260:
        case 416:
        	errorCode = 6007;
        	break;
        	
        case 30:
        case 210:
        case 211:
        case 212:
        case 213:
        case 214:
        case 215:
        	errorCode = 6009;
        	break;
        	
        case 226:
        case 245:
        	errorCode = 6010;
        	break;
        	
        case 200:
        	errorCode = 6011;
        	break;
        	
        case 229:
        	errorCode = 6012;
        	break;
        	
        case 221:
        	errorCode = 6013;
        	break;
        }
        
        return errorCode;
    }
}
