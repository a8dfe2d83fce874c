/*
 * Holds shared constants: display labels for target device models, preference file and key names,
 * integer status codes, update and API addresses, and a list of named entries. The integer codes
 * are all distinct, so one switch can tell them apart. Three fields are mutable statics shared
 * across the process.
 */
package cn.jalvovio.FTDIInput.tools;

public class Constants {
	
	// 设备型号SharedPreferences名
	public static final String DEST_DEVICE_MODEL_KEY = "dest_device_model";
	/**
	 * DEST_DEVICE_MODEL_FZTF is a prefix of DEST_DEVICE_MODEL_FZTF_2, and DEST_DEVICE_MODEL_DATANG
	 * is a prefix of DEST_DEVICE_MODEL_DATANG2, so compare labels with equals rather than
	 * startsWith or contains.
	 */
	public static final String DEST_DEVICE_MODEL_PC = "PC输入";
	public static final String DEST_DEVICE_MODEL_DATANG = "江苏大唐";
	public static final String DEST_DEVICE_MODEL_DATANG2 = "江苏大唐2";
	public static final String DEST_DEVICE_MODEL_APE_3000 = "爱信诺带屏(原APE3000)";
	public static final String DEST_DEVICE_MODEL_DALU = "新大陆";
	public static final String DEST_DEVICE_MODEL_LANGCHAO_RE = "浪潮";
	public static final String DEST_DEVICE_MODEL_SANGDA = "桑达";
	public static final String DEST_DEVICE_MODEL_SCT = "胜创通";
	public static final String DEST_DEVICE_MODEL_WY_SGD = "威远(218A和280)和上广电";
	public static final String DEST_DEVICE_MODEL_SKJ_HGD = "深科技、哈工大";
	public static final String DEST_DEVICE_MODEL_ZJWC = "紫金万成";
	public static final String DEST_DEVICE_MODEL_YZ = "易轸";
	public static final String DEST_DEVICE_MODEL_YILIDA = "亿利达";
	public static final String DEST_DEVICE_MODEL_HAIKANG = "海康立方";
	public static final String DEST_DEVICE_MODEL_FZTF_2 = "方正天赋 2";
	public static final String DEST_DEVICE_MODEL_FZTF = "方正天赋";
	public static final String DEST_DEVICE_MODEL_XY = "新跃";
	public static final String DEST_DEVICE_MODEL_HX = "海信";
	/**
	 * 缓存名称
	 */
	public static final String PREFERENCE_NAME = "application_settings";
	/**
	 * 蓝牙连接标识
	 */
	public static final String BLUETOOTH_CHECK = "bluetooth_check";
	/**
	 * 蓝牙析码标识
	 */
	public static final String BLUETOOTH_CHECK_UID = "bluetooth_check_uid";
	/**
	 * 蓝牙析码标识
	 */
	public static final String BLUETOOTH_CHECK_KEY = "bluetooth_check_key";
	/**
	 * 蓝牙析码标识
	 */
	public static final String BLUETOOTH_CHECK_TIME = "bluetooth_check_time";
	/**
	 * 蓝牙析码标识
	 */
	public static final String BLUETOOTH_CHECK_AD = "bluetooth_check_ad";
	
	/**
	 * 蓝牙连接成功的标识
	 */
	public static final int CONNECT_SUCCESS = 1;
	/**
	 * 蓝牙连接失败标识
	 */
	public static final int CONNECT_FAIL = 2;
	/**
	 * 操作失败，无设备可供连接
	 */
	public static final int NOT_CONNECT = 3;
	/**
	 * 取消连接中间状态
	 */
	public static final int NOT_STATE = 4;
	/**
	 * 数据发送失败
	 */
	public static final int SEND_FAIL = 5;
	/**
	 * 数据发送成功
	 */
	public static final int SEND_SUCCESS = 6;
	/**
	 * 数据量为 0
	 */
	public static final int SEND_READY = 7;
	
	/**
	 * 绑定成功
	 */
	public static final int BIND_SUCCESS = 99;
	/**
	 * 测试消息
	 */
	public static final int CESHI = 88;
	
	/**
	 * 发现新版本
	 */
	public static final int VERSION_CHECKE_NEW = 19;
	/**
	 * 未发现新版本
	 */
	public static final int VERSION_CHECKE_NOT = 20;
	/**
	 * 检查时出错，是否能正常上网
	 */
	public static final int VERSION_CHECKE_ERROR = 21;
	/**
	 * 更新失败
	 */
	public static final int DOWNLOAD_UPDATE_FILE_FAILED = 22;
	/**
	 * 取消更新
	 */
	public static final int DOWNLOAD_UPDATE_FILE_CANCEL = 23;
	/**
	 * 请求更新路径
	 */
	public static final String GET_UPDATE_VERSION = "http://www.vendor.example/update/android/FTDI/update.xml";
	/**
	 * Not final, so other code reads and writes this one flag directly. It starts false, and
	 * nothing here resets it.
	 */
	public static boolean UPDATE_DOWNLOADDING_CANCEL = false;
	
    public static final String API_URL = "http://www.vendor.example/";
    
    /**
     * Mutable static flag shared by all callers, starting false.
     */
    public static boolean mVisitorLogin = false;
    
    /**
     * Holds four entries, each with name and value keys. The single quotes are not valid under the
     * JSON standard, so a strict parser rejects this text, and since the field is not final, other
     * code can replace it.
     */
    public static String sJson = "[" +
			"{'name':'百度','value':'http://www.baidu.com'}," +
			"{'name':'淘宝网','value':'http://m.taobao.com'}," +
			"{'name':'示例科技有限公司','value':'http://www.company.example'}," +
			"{'name':'中国铁路客户服务中心','value':'http://kyfw.12306.cn'}" +
			"]";
}
