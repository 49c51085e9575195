package models;

public enum ConsoleModel {
	
    X18("X18", "X18", "X", true),
	XR18("XR18", "XR18", "R", true),
	XR16("XR16", "XR16", "S", true),
	XR12("XR12", "XR12", "T", true),
	MR18("MR18","MR18", "U", true),
	MR12("MR12", "MR12", "V", true),
    XR12W("XR12W","XR12W","W",true),
    /**
     * Shares short code "X" with X18, so shortCode does not identify a single model.
     */
    XR16W("XR16W", "XR16W","X", true),
    MR12W("MR12W","MR12W","Y", true),
    XR18V2("XR18V2","XR18V2","Z",true),
    MR18V2("MR18V2","MR18V2","A",true),
    X18V2("X18V2","X18V2","B",true),
	UNKNOWN("","incompatible console model", "", false);
	
	private final String code;
	private final String displayName;
	private final String shortCode;
	private final boolean supported;


	ConsoleModel(String value, String displayName, String shortCode, boolean supported){
		this.code = value;
		this.displayName = displayName;
		this.shortCode = shortCode;
        this.supported = supported;
	}
	
	/**
	 * Exact, case-sensitive match on code. Any code without a match, including null, gives
	 * UNKNOWN, never null.
	 */
	public static ConsoleModel fromCode(String code){
		for(ConsoleModel model : ConsoleModel.values()){
			if(model.getCode().equals(code)){
				return model;
			}
		}
		
		return ConsoleModel.UNKNOWN;
	}
	
	public String getShortCode() {
		return shortCode;
	}

	public String getCode() {
		return code;
	}

	public String getDisplayName() {
		return displayName;
	}

    public boolean isSupported() {
        return supported;
    }

	//Firmware versions older than the required one (getLatestVersion), which are refused
	private static final String[] knownVersions = new String[]{"1.00","1.01","1.02","1.03","1.04","1.05","1.06","1.07","1.08","1.09","1.10","1.11","1.12","1.13","1.14","1.15"};

    public static boolean isSupportedVersion(String currentVersion) {
        // True for a version not in the list. Throws on null. The input is trimmed, then compared
        // with the listed entries exactly: " 1.05 " is listed and refused, "1.5" is not listed.
        currentVersion = currentVersion.trim();
        for (String supportedVersion : knownVersions) {
            if (supportedVersion.equals(currentVersion)) {
                return false;
            }
        }
        return true;
    }

    public static String getLatestVersion(){
        return "1.16";
    }
}
