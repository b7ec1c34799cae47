package com.zenrivio.engine;

/**
 * An enumeration of possible error codes.
 *
 */
public class MCSErrors {

  /** The UVE error module. */
  public final static int UVE_ERROR_MODULE      = 4;
  /** The success error code. */
  public final static int UVE_ERR_SUCCESS       = 0;
  /** An error code. */
  public final static int UVE_ERR_BAD_OPCODE    = 2;
  /** An error code. */
  public final static int UVE_ERR_BAD_IP        = 3;
  /** An error code. */
  public final static int UVE_ERR_BAD_OFFSET    = 5;
  /** An error code. */
  public final static int UVE_ERR_BAD_MARKER_NUM  = 6;
  /** An error code. */
  public final static int UVE_ERR_BAD_CODE_OFFSET = 7;
  /** An error code. */
  public final static int UVE_ERR_NO_MORE_DATA  = 8;
  /** An error code. */
  public final static int UVE_ERR_NOT_INFECTED  = 9;
  /** An error code. */
  public final static int UVE_ERR_BAD_REX_BINARY  = 10;
  /** An error code. */
  public final static int UVE_ERR_NO_MEMORY     = 11;
  /** An error code. */
  public final static int UVE_ERR_FOPS_READ     = 12;
  /** An error code. */
  public final static int UVE_ERR_FOPS_SEEK     = 13;
  /** An error code. */
  public final static int UVE_ERR_BAD_REG_NUM   = 14;
  /** An error code. */
  public final static int UVE_ERR_DIV_BY_ZERO   = 15;
  /** An error code. */
  public final static int UVE_ERR_BAD_IO_MODE   = 16;
  /** An error code. */
  public final static int UVE_ERR_FOPS_WRITE    = 17;
  /** An error code. */
  public final static int UVE_ERR_BAD_LIBID     = 18;
  /** An error code. */
  public final static int UVE_ERR_BAD_FZID      = 19;
  /** An error code. */
  public final static int UVE_ERR_BAD_LIBRARY   = 20;
  /** An error code. */
  public final static int UVE_ERR_SWI_ERROR     = 21;
  /** An error code. */
  public final static int UVE_ERR_VMA_OVERFLOW  = 22;
  /** An error code. */
  public final static int UVE_ERR_VMA_NOT_FOUND   = 23;
  /** An error code. */
  public final static int UVE_ERR_INVALID_ADDRESS = 24;
  /** An error code. */
  public final static int UVE_ERR_BAD_DATA_OFFSET = 25;
  /** An error code. */
  public final static int UVE_ERR_LIB_ALREADY_LOADED = 26;
  /** An error code. */
  public final static int UVE_ERR_ITEM_NOT_INITIALIZED = 27;
  /** An error code. */
  public final static int UVE_ERR_REX_EXEC      = 28;
  /** An error code. */
  public final static int UVE_ERR_MEMFAIL       = 29;
  /** An error code. */
  public final static int UVE_ERR_INVALID_HTYPE = 30;
  /** An error code. */
  public final static int UVE_ERR_INVALID_HANDLE = 31;
  /** An error code. */
  public final static int UVE_ERR_LIB_NOT_LOADED = 32;
  /** An error code. */
  public final static int UVE_ERR_DRV_INVALID =   33;

  /** The UVEX success error code. */
  public final static int UVEX_ERR_SUCCESS      = 0;
  /** An error code. */
  public final static int UVEX_ERR_FS_DELETE    = 1000;
  /** An error code. */
  public final static int UVEX_ERR_FS_STAT      = 1001;
  /** An error code. */
  public final static int UVEX_ERR_FS_OPENDIR   = 1002;
  /** An error code. */
  public final static int UVEX_ERR_MEMORY       = 1003;
  /** An error code. */
  public final static int UVEX_ERR_FS_RENAME      = 1004;
  /** An error code. */
  public final static int UVEX_ERR_PROC_KILL      = 1005;
  /** An error code. */
  public final static int UVEX_ERR_NOTFOUND       = 1006;
  /** An error code. */
  public final static int UVEX_ERR_LIB_LOAD       = 1007;
  /** An error code. */
  public final static int UVEX_ERR_PROC_ENUM      = 1008;
  /** An error code. */
  public final static int UVEX_ERR_REG_KEYOPEN    = 1009;
  /** An error code. */
  public final static int UVEX_ERR_REG_KEYFORMAT  = 1010;
  /** An error code. */
  public final static int UVEX_ERR_REG_KEYDELETE  = 1011;
  /** An error code. */
  public final static int UVEX_ERR_NOT_SUPPORTED  = 1012;
  /** An error code. */
  public final static int UVEX_ERR_FS_CONNECT     = 1013;
  /** An error code. */
  public final static int UVEX_ERR_WAITPID        = 1014;
  /** An error code. */
  public final static int UVEX_ERR_PIPE           = 1015;
  /** An error code. */
  public final static int UVEX_ERR_FORK           = 1016;
  /** An error code. */
  public final static int UVEX_ERR_TIMEOUT        = 1017;
  /** An error code. */
  public final static int UVEX_ERR_PROCESS_CREATE = 1018;
  /** An error code. */
  public final static int UVEX_ERR_HTTP_OPEN      = 1019;

  /** An error code. */
  public final static int UVEX_ERR_FILE_CREATE    = 1020;
  /** An error code. */
  public final static int UVEX_ERR_HTTP_EXEC      = 1021;
  /** An error code. */
  public final static int UVEX_ERR_OVERFLOW       = 1022;
  /** An error code. */
  public final static int UVEX_ERR_EXEC           = 1023;
  /** An error code. */
  public final static int UVEX_ERR_FILE_WRITE     = 1024;
  /** An error code. */
  public final static int UVEX_ERR_FS_OPEN        = 1025;
  /** An error code. */
  public final static int UVEX_ERR_FS_SEEK        = 1026;
  /** An error code. */
  public final static int UVEX_ERR_FS_READ        = 1027;
  /** An error code. */
  public final static int UVEX_ERR_FS_DIROPEN     = 1028;
  /** An error code. */
  public final static int UVEX_ERR_FS_DIRREAD     = 1029;
  /** An error code. */
  public final static int UVEX_ERR_EOF            = 1030;
  /** An error code. */
  public final static int UVEX_ERR_FS_WRITE       = 1031;
  /** An error code. */
  public final static int UVEX_ERR_FS_SETSIZE     = 1032;
  /** An error code. */
  public final static int UVEX_ERR_RX_COMPILE = 1033;   // rx compilation

  /** The XM error module. */
  public final static int XM_ERROR_MODULE       = 1;

  /** An error code. */
  public final static int XME_DA_GENERAL        = 2;
  /** An error code. */
  public final static int XME_DA_INVALID_KEY    = 3;
  /** An error code. */
  public final static int XME_DA_INVALID_SIGNATURE = 4;
  /** An error code. */
  public final static int XME_DA_BAD_SIGNATURE  = 5;

  /** An error code. */
  public final static int XME_FS_REMOVE         = 6;
  /** An error code. */
  public final static int XME_FS_RENAME         = 7;
  /** An error code. */
  public final static int XME_FS_MKDIR          = 8;

  /** An error code. */
  public final static int XME_BAD_FILE_MODE     = 9;

  /** An error code. */
  public final static int XME_FILE_OPEN         = 10;
  /** An error code. */
  public final static int XME_INVALID_FILE      = 11;
  /** An error code. */
  public final static int XME_FILE_WRITE        = 12;
  /** An error code. */
  public final static int XME_BAD_SEEK_MODE     = 13;
  /** An error code. */
  public final static int XME_SEEK_OOB          = 14;
  /** An error code. */
  public final static int XME_FILE_SEEK         = 15;
  /** An error code. */
  public final static int XME_FILE_READ         = 16;
  /** An error code. */
  public final static int XME_FILE_WRITE_MODE   = 17;
  /** An error code. */
  public final static int XME_SIZE_OOB          = 18;

  /** An error code. */
  public final static int XME_SEM_CREATE        = 19;
  /** An error code. */
  public final static int XME_SEM_OPEN          = 20;
  /** An error code. */
  public final static int XME_SEM_WAIT          = 21;
  /** An error code. */
  public final static int XME_SHM_OPEN          = 22;
  /** An error code. */
  public final static int XME_SHM_CREATE        = 23;
  /** An error code. */
  public final static int XME_SHM_MAP           = 24;
  /** An error code. */
  public final static int XME_MEM_ALLOC         = 25;
  /** An error code. */
  public final static int XME_SEM_OP            = 26;
  /** An error code. */
  public final static int XME_VERIFY_REGION     = 27;
  /** An error code. */
  public final static int XME_DA_INVALID_SIG    = 28;
  /** An error code. */
  public final static int XME_FILE_SETSIZE      = 29;
  /** An error code. */
  public final static int XME_SEM_RELEASE       = 30;

  /** An error code. */
  public final static int XME_CONN_SETUP        = 31;
  /** An error code. */
  public final static int XME_CONN_FIND         = 32;
  /** An error code. */
  public final static int XME_CONNTBL_FETCH     = 33;
  /** An error code. */
  public final static int XME_COMMDB_OVERRIDE   = 34;
  /** An error code. */
  public final static int XME_SET_CONNPREF      = 35;
  /** An error code. */
  public final static int XME_LOCKING           = 36;
  /** An error code. */
  public final static int XME_UNLOCKING         = 37;

  /** An error code. */
  public final static int XME_PROCESS_WAIT      = 38;
  /** An error code. */
  public final static int XME_TIMEOUT           = 39;
  /** An error code. */
  public final static int XME_NOEXIST           = 40;
  /** An error code. */
  public final static int XME_PIPE_CREATE       = 41;
  /** An error code. */
  public final static int XME_PROCESS_CREATE    = 42;
  /** An error code. */
  public final static int XME_PROCESS_EXEC      = 43;
  /** An error code. */
  public final static int XME_INVALID_CONTENT   = 44;
  /** An error code. */
  public final static int XME_TIMER_CREATE      = 45;
  /** An error code. */
  public final static int XME_DIR_OPEN          = 46;
  /** An error code. */
  public final static int XME_DIR_READ          = 47;
  /** An error code. */
  public final static int XME_NET_INIT          = 48;
  /** An error code. */
  public final static int XME_NOT_A_DIRECTORY   = 49;
  /** An error code. */
  public final static int XME_NOT_A_FILE        = 50;
  /** An error code. */
  public final static int XME_NOT_FOUND         = 51;
  /** An error code. */
  public final static int XME_IMEI_GET          = 52;
  /** An error code. */
  public final static int XME_IMSI_GET          = 53;

  /** An error code. */
  public final static int XME_FILE_FLUSH        = 54;
  /** An error code. */
  public final static int XME_FILE_CLOSE        = 55;

  /** An error code. */
  public final static int XME_RX_OVERFLOW       = 56;
  /** An error code. */
  public final static int XME_RX_SYNTAX         = 57;

  /** An error code. */
  public final static int XME_MOUNT             = 58;

  /** An error code. */
  public final static int XME_HTTP_INIT_ENV     = 11001;
  /** An error code. */
  public final static int XME_HTTP_SOCK_CREATE  = 11002;
  /** An error code. */
  public final static int XME_HTTP_SETSOCKOPT   = 11003;

  /** An error code. */
  public final static int XME_HTTP_DISCONNECT   = 11005;
  /** An error code. */
  public final static int XME_HTTP_UNKNOWN_HOST = 11006;
  /** An error code. */
  public final static int XME_HTTP_CONNECT      = 11007;

  /** An error code. */
  public final static int XME_HTTP_BAD_URL      = 11008;

  /** An error code. */
  public final static int XME_HTTP_BAD_CHUNKING = 11009;

  /** An error code. */
  public final static int XME_HTTP_BAD_PROTO    = 11010;
  /** An error code. */
  public final static int XME_HTTP_BAD_STATUS   = 11011;

  /** An error code. */
  public final static int XME_HTTP_STATUS_400   = 11012;
  /** An error code. */
  public final static int XME_HTTP_STATUS_401   = 11013;
  /** An error code. */
  public final static int XME_HTTP_STATUS_402   = 11014;
  /** An error code. */
  public final static int XME_HTTP_STATUS_403   = 11015;
  /** An error code. */
  public final static int XME_HTTP_STATUS_404   = 11016;
  /** An error code. */
  public final static int XME_HTTP_STATUS_405   = 11017;
  /** An error code. */
  public final static int XME_HTTP_STATUS_406   = 11018;
  /** An error code. */
  public final static int XME_HTTP_STATUS_407   = 11019;
  /** An error code. */
  public final static int XME_HTTP_STATUS_408   = 11020;
  /** An error code. */
  public final static int XME_HTTP_STATUS_409   = 11021;
  /** An error code. */
  public final static int XME_HTTP_STATUS_410   = 11022;
  /** An error code. */
  public final static int XME_HTTP_STATUS_411   = 11023;
  /** An error code. */
  public final static int XME_HTTP_STATUS_412   = 11024;
  /** An error code. */
  public final static int XME_HTTP_STATUS_413   = 11025;
  /** An error code. */
  public final static int XME_HTTP_STATUS_414   = 11026;
  /** An error code. */
  public final static int XME_HTTP_STATUS_415   = 11027;
  /** An error code. */
  public final static int XME_HTTP_STATUS_416   = 11028;
  /** An error code. */
  public final static int XME_HTTP_STATUS_417   = 11029;
  /** An error code. */
  public final static int XME_HTTP_STATUS_480   = 11030;
  /** An error code. */
  public final static int XME_HTTP_STATUS_481   = 11031;
  /** An error code. */
  public final static int XME_HTTP_STATUS_482   = 11032;

  /** An error code. */
  public final static int XME_HTTP_STATUS_500 = 11100;
  /** An error code. */
  public final static int XME_HTTP_STATUS_501 = 11101;
  /** An error code. */
  public final static int XME_HTTP_STATUS_502 = 11102;
  /** An error code. */
  public final static int XME_HTTP_STATUS_503 = 11103;
  /** An error code. */
  public final static int XME_HTTP_STATUS_504 = 11104;
  /** An error code. */
  public final static int XME_HTTP_STATUS_505 = 11105;

  /** An error code. */
  public final static int XME_HTTP_TIMEOUT      = 11300;
  /** An error code. */
  public final static int XME_HTTP_SELECT       = 11301;
  /** An error code. */
  public final static int XME_HTTP_SKREAD       = 11302;
  /** An error code. */
  public final static int XME_HTTP_SKWRITE      = 11303;

  /** An error code. */
  public final static int XME_HTTP_AUTH_FAILED  = 11400;

  /** The ML error module. */
  public final static int ML_ERROR_MODULE = 2;
  /** An error code. */
  public final static int MLE_XFILE_SEEK_MODE = 1;
  /** An error code. */
  public final static int MLE_XFILE_SEEK_OOB  = 2;
  /** An error code. */
  public final static int MLE_XFILE_SIZE_OOB  = 3;
  /** An error code. */
  public final static int MLE_PKG_INVALID_FILE    = 4;
  /** An error code. */
  public final static int MLE_PKG_INVALID_FORMAT  = 5;
  /** An error code. */
  public final static int MLE_ME_INVALID_TYPE     = 14;
  /** An error code. */
  public final static int MLE_ME_TYPE_NOT_FOUND   = 15;
  /** An error code. */
  public final static int MLE_DBU_INVALID_COMMAND = 17;
  /** An error code. */
  public final static int MLE_CFG_BAD_FORMAT        = 22;
  /** An error code. */
  public final static int MLE_CFG_NO_SECTION        = 23;
  /** An error code. */
  public final static int MLE_CFG_NO_VARIABLE     = 24;
  /** An error code. */
  public final static int MLE_ME_QMATCH_OVERFLOW    = 27;
  /** An error code. */
  public final static int MLE_DBU_INVALID_FORMAT    = 31;
  /** An error code. */
  public final static int MLE_DC_INVALID_STRUCTURE    = 32;
  /** An error code. */
  public final static int MLE_DC_OVERSIZE       = 33;
  /** An error code. */
  public final static int MLE_SDB_CORRUPT = 35;
  /** An error code. */
  public final static int MLE_NOT_FOUND = 36;
  /** An error code. */
  public final static int MLE_FVER_NO_AVAIL_VERSIONS = 37;
  /** An error code. */
  public final static int MLE_FVER_CREATE_NEW_VER = 39;
  /** An error code. */
  public final static int MLE_VFILE_SEEK_MODE = 40;
  /** An error code. */
  public final static int MLE_VFILE_SEEK_OOB  = 41;
  /** An error code. */
  public final static int MLE_VFILE_SETSIZE = 42;
  /** An error code. */
  public final static int MLE_VFILE_NOT_OPEN = 43;
  /** An error code. */
  public final static int MLE_HDB_CORRUPT = 44;
  /** An error code. */
  public final static int MLE_BPCH_CORRUPT = 45;
  /** An error code. */
  public final static int MLE_UNAVAILABLE = 46;
  /** An error code. */
  public final static int MLE_ME_NO_PARSER  = 47;
  /** An error code. */
  public final static int MLE_VFILE_WRITE = 48;

  /** The MCS error module. */
  public final static int MCS_ERROR_MODULE      = 3;
  /** An error code. */
  public final static int MCSE_CFG_UNKNOWN_VARIABLE = 1;
  /** An error code. */
  public final static int MCSE_ENV_NOT_AVAILABLE  = 2;
  /** An error code. */
  public final static int MCSE_INVALID_SVR_RESPONSE   = 3;
  /** An error code. */
  public final static int MCSE_CANCELED_BY_USER   = 5;
  /** An error code. */
  public final static int MCSE_CFG_NOACCESS = 7;
  /** An error code. */
  public final static int MCSE_INVALID_PACKAGE      = 8;
  /** An error code. */
  public final static int MCSE_CALLER_ERROR       = 9;
  /** An error code. */
  public final static int MCSE_SWAP_SETUP     = 10;
  /** An error code. */
  public final static int MCSE_INVALID_PARAM    = 11;
  /** An error code. */
  public final static int MCSE_UNKNOWN_PACKAGE      = 12;

  /** An error code. */
  public final static int MCSE_CFG_UNKNOWN_SECTION  = 14;
  /** An error code. */
  public final static int MCSE_INVALID_PARAMS     = 15;

  /** An error code. */
  public final static int MCSE_PARAMS_OVERFLOW  = 16;
  /** An error code. */
  public final static int MCSE_VERSION_MISMATCH   = 17;
  /** An error code. */
  public final static int MCSE_NOT_LOCKED   = 18;
  /** An error code. */
  public final static int MCSE_BAD_ENDIAN       = 19;
  /** An error code. */
  public final static int MCSE_ALREADY_LOCKED   = 20;
  /** An error code. */
  public final static int MCSE_UNKNOWN_SCAN_FRAME = 21;
  /** An error code. */
  public final static int MCSE_DECODER_NESTING    = 22;
  /** An error code. */
  public final static int MCSE_ENGINE_NOT_AVAILABLE = 23;
  /** An error code. */
  public final static int MCSE_LOCK_ERROR   = 24;
  /** An error code. */
  public final static int MCSE_UPDATE_URL_REQUIRED    = 25;
  /** An error code. */
  public final static int MCSE_SIGN_WEAK    = 26;
  /** An error code. */
  public final static int MCSE_OLD_PACKAGE    = 27;
  /** An error code. */
  public final static int MCSE_DATA_ACCESS    = 28;
  /** An error code. */
  public final static int MCSE_EXHTTP_INTERNAL    = 29;
  /** An error code. */
  public final static int MCSE_EXHTTP_BAD_URL   = 30;
  /** An error code. */
  public final static int MCSE_EXHTTP_RESOLVE_HOSTNAME    = 31;
  /** An error code. */
  public final static int MCSE_EXHTTP_NEGOTIATION   = 32;
  /** An error code. */
  public final static int MCSE_EXHTTP_AUTHENTICATION    = 33;
  /** An error code. */
  public final static int MCSE_EXHTTP_CONNECTION    = 34;
  /** An error code. */
  public final static int MCSE_EXHTTP_DISCONNECTED    = 35;
  /** An error code. */
  public final static int MCSE_EXHTTP_COMMUNICATION   = 36;

  /** The JNI error module. */
  public final static int JNI_ERROR_MODULE      = 127;
  /** An error code. */
  public final static int JNIE_CONTEXT_NOT_AVAILABLE    = 1;
  /** An error code. */
  public final static int JNIE_INVALID_PACKAGE_NAME   = 2;
  /** An error code. */
  public final static int JNIE_VERSION_MISMATCH   = 3;
}
