package com.zenrivio.engine;

/**
 * Owns one native library handle and one scan handle opened on it. Every public instance method is
 * synchronized, so calls on one engine run one at a time. Call close when done; finalize only
 * backs that up.
 */
public class MCSEngineBase {
	//
	// JNI API
	//
	public  static final int JNI_VER_MAJOR             = 4;
	public  static final int JNI_VER_MINOR             = 4;

	public  static final int MCS_SA_SCANONLY           = 1; // Scan option: just scan file(s)
	public  static final int MCS_SA_SCANREPAIR         = 2; // Scan option: also enable the repair feature

	public  static final int MCS_VTYPE_MALWARE         = 1; // Threat category: Malware
	public  static final int MCS_VTYPE_SPAM            = 2; // Threat category: Spam
	public  static final int MCS_VTYPE_PUP             = 3; // Threat category: PUP
	public  static final int MCS_VTYPE_PHISHING        = 4; // Threat category: Phishing
	public  static final int MCS_VTYPE_VIRUS           = 5; // Threat class:    Virus
	public  static final int MCS_VTYPE_TROJAN          = 6; // Threat class:    Trojan
	public  static final int MCS_VTYPE_EXPLOIT         = 7; // Threat class:    Exploit
	public  static final int MCS_VTYPE_SUSPICIOUS      = 8; // Threat class:    Suspicious
	public  static final int MCS_VTYPE_CLEAN           = 9; // Threat class:    Clean
	public  static final int MCS_VTYPE_RANSOMWARE      = 10; // Threat class:    Ransomware
	public  static final int MCS_VTYPE_PUP_ADWARE      = 11; // Threat class:    Adware
	public  static final int MCS_VTYPE_PUP_SPYWARE     = 12; // Threat class:    Spyware

	public  static final int MCS_DTYPE_UNKNOWN         = 0; // Detection type: Unknown need to detect based on profile
	public  static final int MCS_DTYPE_HTML            = 1; // Detection type: HTML file
	public  static final int MCS_DTYPE_URL             = 2; // Detection type: URL
	public  static final int MCS_DTYPE_EMAIL           = 3; // Detection type: E-mail address
	public  static final int MCS_DTYPE_PHONE           = 4; // Detection type: Phone number
	public  static final int MCS_DTYPE_JAVA            = 5; // Detection type: Java Applet
	public  static final int MCS_DTYPE_JAVAS           = 6; // Detection type: Java Script
	public  static final int MCS_DTYPE_TEXT            = 7; // Detection type: Text file
	public  static final int MCS_DTYPE_ELF_TEXT        = 8; // Detection type: ELF  executable infected with malicious text
	public  static final int MCS_DTYPE_PE_TEXT         = 9; // Detection type: PE    executable infected with malicious text
	public  static final int MCS_DTYPE_E32_TEXT        = 10; // Detection type: E32 executable infected with malicious text
	public  static final int MCS_DTYPE_VBA             = 11; // Detection type: VBA (Visual Basic for Applications)
	public  static final int MCS_DTYPE_WM6MAC          = 12; // Detection type: WM6MAC (Word macro)
	public  static final int MCS_DTYPE_PPT             = 13; // Detection type: PPT (PowerPoint document)
	public  static final int MCS_DTYPE_DOC             = 14; // Detection type: DOC  (Word document)
	public  static final int MCS_DTYPE_VBAMAC          = 15; // Detection type: VBAMAC (VBA macro, no repair functionality)
	public  static final int MCS_DTYPE_VBASRP          = 16; // Detection type: VBASRP (VBA/WM6/MAC macro for PUP detection, no repair functionality)

	public  static final int MCS_UPDATE_ENTITY_SDB     = 1; // Entity: Signature database (SDB)
	public  static final int MCS_UPDATE_ENTITY_MCS     = 2; // Entity: Engine (*.mcs file)

	public  static final int MCS_UPDATE_COMPLETED      = 0; /* Operation completed.
	and successful.  */
	public  static final int MCS_UPDATE_NOTPERFORMED   = 1; // Operation not performed (not requested)
	public  static final int MCS_UPDATE_SKIPPED        = 2; /* Operation skipped
	due to a same version.  */
	// Negative return value indicates the failure code below,
	public  static final int MCS_UPDATE_FAILED_IN_CATALOGDL  = -1;   /*  Failed to
	Download Catalog file.  */
	public  static final int MCS_UPDATE_FAILED_IN_PARSE      = -2;   /* Failed to
	parse Catalog
	file.  */
	public  static final int MCS_UPDATE_FAILED_IN_DATDL      = -3;   /* Failed to
	Download the file
	designated by
	Catalog file.  */
	public  static final int MCS_UPDATE_FAILED_IN_APPLY      = -4;   /* Failed to
	apply the
	downloaded file.  */

	public  static final int HTTPPROXY_AUTHTYPE_NONE      = 0;   /* No Authentication
	Type */
	public  static final int HTTPPROXY_AUTHTYPE_BASIC     = 1;   /* Use Basic
	Authentication Type */
	public  static final int HTTPPROXY_AUTHTYPE_DIGEST    = 2;   /* Use Digest
	Authentication Type */

	public  static final int SOCKSPROXY_AUTHTYPE_NONE              = 0;   /* No Authentication
	Type */
	public  static final int SOCKSPROXY_AUTHTYPE_GSSAPI            = 1;   /* Use GSS-API
	Authentication Type    */
	public  static final int SOCKSPROXY_AUTHTYPE_USERNAME_PASSWORD = 2;   /* Use Username/Password
	Authentication Type    */

	public  static final int SCAN_ACTION           	= 3;   // Scan Action Clean / Delete
	public  static final int DATA_TYPE             	= 4;   // Data file type for mcsScanData
	public  static final int UPDATEFILE            	= 9;
	public  static final int SCAN_VDMASK           	= 10;   // Combination of MCS_VDMF_* values
	public  static final int MAX_DEC_NESTING       	= 11;   // Limit the decompression nesting depth
	public  static final int WATCHDOG_THRESHOLD    	= 14;
	public  static final int UVE_CHECK_STEP        	= 15;   // Number of steps between UVE checks

	public  static final int SDBUPDATEURL          	= 18;
	public  static final int MCSUPDATEURL          	= 19;
	public  static final int MCSDEFAULTPATH        	= 20;
	public  static final int MCSUPDATERATEBIAS     	= 21;
	public  static final int UPDATERETRYCOUNT      	= 23;   /* Maximum number for
	retrying MCS/SDB update
	in each entity */
	public  static final int HTTPPROXY_ADDR               = 24;   /* String pointer for
	HTTP proxy address */
	public  static final int HTTPPROXY_PORT               = 25;   /* Number for HTTP
	proxy port */
	public  static final int HTTPPROXY_AUTHTYPE           = 26;   /* Number for HTTP
	authentication type */
	public  static final int HTTPPROXY_USERNAME           = 27;   /* String pointer for
	username of HTTP proxy
	authentication.*/
	public  static final int HTTPPROXY_PASSWORD           = 28;   /* String pointer for
	password of HTTP proxy
	authentication.*/
	public  static final int SOCKSPROXY_ADDR               = 29;   /* String pointer for
	SOCKS proxy address */
	public  static final int SOCKSPROXY_PORT               = 30;   /* Number for SOCKS
	proxy port */
	public  static final int SOCKSPROXY_AUTHTYPE          = 31;   /* Number for SOCKS
	authentication type */
	public  static final int SOCKSPROXY_USERNAME          = 32;   /* String pointer for
	username of SOCKS proxy
	authentication.*/
	public  static final int SOCKSPROXY_PASSWORD          = 33;   /* String pointer for
	password of SOCKS proxy
	authentication.*/
	public  static final int SOCKSPROXY_RESOLVE_HOST_BY_CLIENT= 34;/* 0: let SOCKS proxy resolve host name
												1: resolve host before connecting to SOCKS proxy */
	public  static final int SCANPURPOSE                       = 35;    /* See MCS_PURPOSE_* below. */
	/**
	 * These hash buffers are 16 bytes for MD5, 20 for SHA-1 and 32 for SHA-256.
	 */
	public  static final int HASH_MD5                          = 36;    /* Return buffer for MD5/128bit */
	public  static final int HASH_SHA1                         = 37;    /* Return buffer for SHA-1/160bit */
	public  static final int HASH_SHA256                       = 38;    /* Return buffer for SHA-256/256bit */
	public  static final int SDBALLOWDOWNGRADE                 = 39;   /* Limitaion for SDB version
	0 : allow only same version to update
	1 : allow lower version to update */
	public  static final int UPDATEPROFILECB                   = 41;   /* Set callback */
	public  static final int HASH_FILEID                       = 42;    /* Return buffer for FileID */


	/**
	 * This is the id stamped on every ConfigEnvAtom.
	 */
	public  static final int     JPRM_SETENV		= 1001;	// Environment variable (key=value)
	/**
	 * Same value as SDBUPDATEURL. scanUpdate matches URL atoms by this id, so atoms built with
	 * SDBUPDATEURL are checked too.
	 */
	public  static final int     UPDATEURL			= 18;

	/**
	 * These are bit flags. OR them together to form the SCAN_VDMASK value.
	 */
	public  static final int MCS_VDMF_ARCHIVE        = 0x0001;
	public  static final int MCS_VDMF_COMPRESSED     = 0x0002;
	public  static final int MCS_VDMF_MAYBE_COMPRESSED = 0x0004;
	public  static final int MCS_VDMF_EXE		    = 0x0008;

	public  static final int MCS_PROFILE_NONE	     = 0;
	public  static final int MCS_PROFILE_DETECTED    = (1 << 0);
	/**
	 * Bit 5 (value 32), apart from DETECTED's bit 0, so each can be tested with its own mask.
	 */
	public  static final int MCS_PROFILE_ERROR	     = (1 << 5);

	public  static final int MCS_PURPOSE_SILENT	     = (1 << 0);	
	public  static final int MCS_PURPOSE_CLEAN	     = (1 << 1);
	public  static final int MCS_PURPOSE_TRUST	     = (1 << 2);
	public  static final int MCS_PURPOSE_SCAN	     = (1 << 5);	
	/**
	 * All 32 bits are set, which is -1 as a Java int, so it includes every purpose bit above.
	 */
	public  static final int MCS_PURPOSE_ALL		 = 0xffffffff;

	public  static final int MCS_ENG_MAXREGS  	 	= 16;

	public  static final String ENV_XM_HOME				= "XM_HOME";
	public  static final String ENV_XM_NET_CONN			= "XM_NET_CONN";
	public  static final String ENV_XM_NET_FORCECONN	= "XM_NET_FORCECONN";
	public  static final String ENV_XM_NET_RELMODE		= "XM_NET_RELMODE";
	public  static final String ENV_XM_NET_RECVTIMEO	= "XM_NET_RECVTIMEO";
	public  static final String ENV_XM_NET_SENDTIMEO	= "XM_NET_SENDTIMEO";
	public  static final String ENV_XM_NET_CONNTIMEO	= "XM_NET_CONNTIMEO";
	public  static final String ENV_MCS_ABI				= "MCSABI";
	public  static final String ENV_MCS_MAKER			= "MCSMAKER";
	public  static final String ENV_MCS_MODEL			= "MCSMODEL";
	public  static final String ENV_MCS_SUBMODEL		= "MCSSUBMODEL";
	public  static final String ENV_MCS_SOFTVER			= "MCSSOFTVER";
	public  static final String ENV_MCS_SERIALNBR		= "MCSSERIALNBR";
	public  static final String ENV_MCS_PHONENBR		= "MCSPHONENBR";
	public  static final String ENV_MCS_PGM_PAGESIZE	= "MCS_PGM_PAGESIZE";
	public  static final String ENV_MCS_PGM_PAGES		= "MCS_PGM_PAGES";
	public  static final String ENV_MCS_PGM_SWAPPAGES	= "MCS_PGM_SWAPPAGES";
	public  static final String ENV_MCS_PGM_SWAPDIR		= "MCS_PGM_SWAPDIR";
	public  static final String ENV_MCSANDROID_HINT_MAXSTORAGE	= "MCS_HINT_MAXSTORAGE";

	// Load the native engine; the library name can be overridden by a system property.
	static {
		try {
			// Defaults to "mcseng" when the com.zenrivio.mcs.jniname property is unset. The catch
			// covers Exception only, so link errors such as UnsatisfiedLinkError still escape the
			// static initializer.
			System.loadLibrary(System.getProperty("com.zenrivio.mcs.jniname", "mcseng"));
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	/**
	 * Zero means not open. close releases each handle and then resets it to zero.
	 */
	private long libHandle = 0L;
	private long scanHandle = 0L;

	/**
	 * Opens the library first, then a scan on that library. u_global is passed to both steps.
	 */
	public MCSEngineBase(ConfigAtom[] u_global, ConfigEnvAtom[] genv) throws EngineException {
		try {
			libHandle = mcsOpenLibrary(u_global, genv, JNI_VER_MAJOR, JNI_VER_MINOR);
			scanHandle = mcsOpenScan(libHandle, u_global);
		} catch (EngineException e) {
			// If mcsOpenScan fails, the library opened just before is released so it is not
			// leaked. If mcsOpenLibrary itself fails, libHandle is still 0 and nothing is closed.
			if (libHandle != 0)
				mcsCloseLibrary(libHandle);
			throw e;
		}
	}

	/**
	 * Explicitly call to close the engine and clear resources.
	 * @throws EngineException
	 */
	public synchronized void close() throws EngineException {
		// The scan is closed before the library it was opened on. Each handle is zeroed after
		// release, so a second close, including the one from finalize, does nothing.
		if (scanHandle != 0) {
			mcsCloseScan(scanHandle);
			scanHandle = 0L;
		}
		if (libHandle != 0) {
			mcsCloseLibrary(libHandle);
			libHandle = 0L;
		}
	}

	/**
	 * Scans a file, or a directory (on File Systems that support directories) and optionally invoke
	 * a callback when infections are detected.
	 */
	public synchronized Infection[] scanFile(String path, ConfigAtom[] u_local, ScanCB cb) throws EngineException {
		// Passes null options and returns only the infections. Use the four-argument overload for
		// the full ScanResult.
		ScanResult result = mcsScanFile(libHandle, scanHandle, path, u_local, cb, null);
		return result.getInfections();
	}

	/**
	 * Scans a file, or a directory (on File Systems that support directories), and optionally invoke
	 * a callback when infections are detected.
	 */
	public synchronized ScanResult scanFile(String path, ConfigAtom[] u_local, ScanCB cb, ScanOptions scpt)
			throws EngineException {
		return mcsScanFile(libHandle, scanHandle, path, u_local, cb, scpt);
	}

	/**
	 * Scans the file using the given file descriptor, and optionally invoke a callback when infections
	 * are detected.
	 */
	public synchronized Infection[] scanFile(int fd, ConfigAtom[] u_local, ScanCB cb) throws EngineException {
		// Passes null options and returns only the infections, as the path overload does.
		ScanResult result = mcsScanFileDesc(libHandle, scanHandle, fd, u_local, cb, null);
		return result.getInfections();
	}

	/**
	 * Scans the file using the given file descriptor, and optionally invoke a callback when infections
	 * are detected.
	 */
	public synchronized ScanResult scanFile(int fd, ConfigAtom[] u_local, ScanCB cb, ScanOptions scpt)
			throws EngineException {
		return mcsScanFileDesc(libHandle, scanHandle, fd, u_local, cb, scpt);
	}

	/**
	 * Scans memory, and optionally invoke a callback when infections are detected.
	 */
	public synchronized Infection[] scanData(byte[] data, ConfigAtom[] u_local, ScanCB cb) throws EngineException {
		// Passes null options and returns only the infections.
		ScanResult result = mcsScanData(libHandle, scanHandle, data, u_local, cb, null);
		return result.getInfections();
	}

	/**
	 * Scans memory, and optionally invoke a callback when infections are detected.
	 */
	public synchronized ScanResult scanData(byte[] data, ConfigAtom[] u_local, ScanCB cb, ScanOptions scpt)
			throws EngineException {
		return mcsScanData(libHandle, scanHandle, data, u_local, cb, scpt);
	}

	public synchronized int scanUpdate(ConfigAtom[] u_local, UpdateCB cb) throws EngineException {
		// Validate that at most one of update URL and update file is given
		if (u_local != null) {
			// Only atoms named UPDATEURL or UPDATEFILE are inspected. Null atoms are skipped, and
			// when an id repeats, the last value wins.
			String updateUrl = null;
			String updatePath = null;

			for (int i = 0; i < u_local.length; i++) {
				ConfigAtom atom = u_local[i];
				if (atom == null)
					continue;
				if (atom.getName() == UPDATEURL) {
					updateUrl = (String) atom.getValue();
					// A URL atom with a null value is rejected, while a null file value counts as
					// not given.
					if (updateUrl == null) {
						throw new EngineException(50331659, "Illegal update URL");
					}
				} else if (atom.getName() == UPDATEFILE) {
					updatePath = (String) atom.getValue();
				}
			}
			// Giving both is rejected before any native call. Both checks throw the same error
			// code.
			if (updateUrl != null && updatePath != null) {
				throw new EngineException(50331659, "Both update URL and file are specified");
			}
		}
		// Also reached when u_local is null, in which case no validation was done.
		return mcsScanUpdate(libHandle, scanHandle, u_local, cb);
	}

	public synchronized MCSVersion getVersion() throws EngineException {
		return mcsGetVersion(libHandle, scanHandle);
	}

	public synchronized void enumDB(DbEnumCB cb) throws EngineException {
		mcsEnumDB(libHandle, scanHandle, cb);
	}

	public synchronized String configGet(String name) throws EngineException {
		return mcsConfigGet(libHandle, name);
	}

	public synchronized void configSet(String name, String value) throws EngineException {
		mcsConfigSet(libHandle, name, value);
	}

	public static int getErrorModule(int err) {
		// The top 8 bits are the module and the low 24 bits are the code. Example: 0x0200001F
		// gives module 2 and code 31. The 0xff mask keeps the module in 0..255 even for a negative
		// err, where >> copies the sign bit.
		return (err >> 24) & 0xff;
	}

	public static int getErrorCode(int err) {
		return (err & 0xffffff);
	}
	@Override
	protected void finalize () throws Throwable {
		// An EngineException from close propagates, but super.finalize still runs.
		try {
			close ();
		} finally {
			super.finalize();
		}
	}

	// Helper functions
	public static int longReg (int reg) {
		// Shifts reg into the id range starting at 2048; floatReg uses 4096. Example: longReg(3) =
		// 2051 and floatReg(3) = 4099. The ranges stay apart while reg is below 2048.
		return reg + 2048;
	}

	public static int floatReg (int reg) {
		return reg + 4096;
	}

	/**
	 * This is the type handed to ScanCB.reportSWI, holding the three native handles. The
	 * constructor is package-private, so only this package creates instances. Its methods are not
	 * synchronized on the engine.
	 */
	public static class SwiCtx {
		private long hLib;
		private long hScan;
		private long hSWI;
		SwiCtx(long hlib, long hscan, long hswi) {
			hLib = hlib; hScan = hscan; hSWI = hswi;
		}

		public Number registerGet(int reg) throws EngineException{
			return mcsSwiRegisterGet(hLib, hScan, hSWI, reg);
		}

		public void registerSet(int reg, Number val) throws EngineException {
			mcsSwiRegisterSet(hLib, hScan, hSWI, reg, val);
		}

		public void vmWrite(int addr, byte [] buf, int offset, int len) throws EngineException {
			mcsSwiVmWrite(hLib, hScan, hSWI, addr, buf, offset, len);
		}

		public byte [] vmRead(int addr, int len) throws EngineException {
			return mcsSwiVmRead(hLib, hScan, hSWI, addr, len);
		}
	}

	public interface ScanCB {
		// Execute a infection report and return actions to be taken
		public int reportDetected(Infection inf);
		public int reportScanning(String fname);
		public int reportSWI(SwiCtx ctx, int swi);
		public void reportCleanData(byte [] data);
	}

	public interface UpdateProfileCB {
		// Execute a report of update profile
		public void reportUpdateProfile(UpdateProfile prf);
	}

	public interface UpdateCB {
		// Execute a report and return actions to be taken
		public int reportStatus(int enType, int enStatus, int iProgress);
		// Callback every time we poll whether to cancel an update
		// Cancel = !0, current update will be cancelled
		public int reportCancel();
	}

	public interface DbEnumCB {
		public int reportSignature(VirusInfo vir);
	}

	/**
	 * Native entry points are static, so every call carries the handles it needs.
	 */
	private static native long mcsOpenLibrary(ConfigAtom[] u_global, ConfigEnvAtom[] genv,
			int vmajor, int xjmajor) throws EngineException;
	private static native void mcsCloseLibrary(long libHandle);
	private static native long mcsOpenScan(long libHandle, ConfigAtom[] u_global) throws EngineException;
	private static native void mcsCloseScan(long scanHandle);

	private static native ScanResult mcsScanFile(long libHandle, long scanHandle, String path, ConfigAtom[] u_local,
			ScanCB cb, ScanOptions scpt) throws EngineException;
	private static native ScanResult mcsScanFileDesc(long libHandle, long scanHandle, int fd, ConfigAtom[] u_local,
			ScanCB cb, ScanOptions scpt) throws EngineException;
	private static native ScanResult mcsScanData(long libHandle, long scanHandle, byte[] buf, ConfigAtom[] u_local,
			ScanCB cb, ScanOptions scpt) throws EngineException;
	private static native int mcsScanUpdate(long libHandle, long scanHandle, ConfigAtom[] u_local, UpdateCB cb)
			throws EngineException;
	private static native MCSVersion mcsGetVersion(long libHandle, long scanHandle) throws EngineException;
	private static native void mcsEnumDB(long libHandle, long scanHandle, DbEnumCB cb) throws EngineException;
	private static native String mcsConfigGet(long libHandle, String cfgName) throws EngineException;
	private static native void mcsConfigSet(long libHandle, String cfgName, String cfgValue) throws EngineException;
	private static native Number mcsSwiRegisterGet(long hLib, long hScan, long hSwi, int reg) throws EngineException;
	private static native void mcsSwiRegisterSet(long hLib, long hScan, long hSwi, int reg, Number value) throws EngineException;
	private static native void mcsSwiVmWrite(long hLib, long hScan, long hSwi, int addr, byte [] buf, int off, int len) throws EngineException;
	private static native byte [] mcsSwiVmRead(long hLib, long hScan, long hSwi, int addr, int len) throws EngineException;
}
