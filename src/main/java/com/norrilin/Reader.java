package com.norrilin;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.communication.inf.CommunicationType;
import com.norrilin.board.Arm7Board;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The reader communication interface, must be used to
 * communicate with the reader module.
 * It's an abstract class, so it can not be instantiated directly.
 * Use one of the Create(...) methods to create an implementation object of Reader.
 */
public abstract class Reader implements Arm7Board
{

//region  ################### General config Operation
	Map<String,Setting> params;

	/**
	 * One named parameter: its declared type, current value, writability and optional action hook.
	 */
	class Setting
	{
		String settingname;
		Class type;
		Object value;
		boolean writable;
		SettingAction action;

		Setting(String name, Class t, Object def, boolean w, SettingAction act) {
			settingname = name;
			type = t;
			value = def;
			writable = w;
			action = act;
		}
	}

	interface SettingAction {
		/// Called on paramSet to validate and possibly change the
		/// value that is later stored and returned by paramGet.
		public Object Set(Object value) throws ReaderException ;

		/// Called on paramGet to obtain the value to return to the user.
		public Object Get(Object value) throws ReaderException ;
	}

	/// Utility helper class for volatile, read-only parameters
	abstract class ReadOnlyAction implements  SettingAction
	{
		/**
		 * paramSet__ rejects read-only settings before calling the action, so this is reached only
		 * when the action is attached to a writable setting.
		 */
		public Object Set(Object value) throws ReaderException {
			throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR,"Unsupported");
		}
		public Object Get(Object value) throws ReaderException {
			return value;
		}
	}


	void addParam(String name,Class t,Object def,boolean w,SettingAction act)
	{
		// A null default skips the type check, and isInstance also accepts subclasses of t.
		if(def != null && !t.isInstance(def))
			throw new IllegalArgumentException("Wrong type for parameter initial value");

		Setting s = new Setting(name,t,def,w,act);
		// The map is created lazily, and again after paramClear.
		if (params ==null)
			params = new HashMap<String, Setting>();

		// Keys are lower-cased here and on lookup, so parameter names are case-insensitive. Adding
		// the same name again replaces its setting.
		params.put(name.toLowerCase(),s);
	}

	void paramClear(){
		params = null;
	}

	public void paramSet(String key, Object value) throws ReaderException {
		// Each failure increments tryc twice (++tryc and tryc++), so paramSet__ is tried at most
		// twice: the first failure leaves tryc at 2, and the second makes it 3 and rethrows.
		int tryc = 0;
		for (;;) {
			try {
				paramSet__(key, value);
				break;
			} catch (ReaderException ex) {
				if (++tryc > 2)
					throw ex;

				tryc++;
			}
		}
	}

	/**
	 * The checks run in this order: unknown name, read-only, wrong type. A null value passes the
	 * type check. The stored value is what the action returns, not the argument.
	 */
	protected void paramSet__(String key, Object value) throws  ReaderException {
		Setting s = params.get(key.toLowerCase());

		if (s == null)
			throw new ReaderException("No parameter named '"+key+"'.");
		if (!s.writable)
			throw new ReaderException("Parameter '"+key+"' is read-only.");
		if (value != null && !s.type.isInstance(value))
			throw new ReaderException("Wrong type "+value.getClass().getName()+" for parameter '"+key+"'.");

		s.value = (s.action != null ?               s.action.Set(value):value);
	}

	public Object paramGet(String key) throws ReaderException {
		// Same retry count as paramSet: paramGet__ is called at most twice before the last
		// ReaderException is rethrown.
		int tryc = 0;
		for (;;) {
			try {
				return paramGet__(key);
			} catch (ReaderException ex) {
				if (++tryc > 2)
					throw ex;

				tryc++;
			}
		}
	}

	protected Object paramGet__(String key) throws  ReaderException {
		Setting s = params.get(key.toLowerCase());

		if (s == null)
			throw new ReaderException("No parameter named '"+key+"'.");
		// The action's result is written back, so it also becomes the stored value seen by the
		// next get.
		if (s.action != null)
			s.value = s.action.Get(s.value);

		return s.value;
	}


	HardWareDetector.HardwareDetails hwdtls_;

	public HardWareDetector.HardwareDetails HardWare(){
		return hwdtls_;
	}
	/**
	 * Creates a reader implementation object
	 * Note: The ReaderType by default is M5E_NA7_ONEANTS, please check your hardware is right
	 * @param  antsnum is the number of antennas
	 * @param  comm is Communication interface object
	 * @return return a Reader implementation object if execution succeeds,
	 *         otherwise a ReaderException will be throwed.
	 * @exception ReaderException Communication and other exceptions
	 */
	public static Reader Create(ReaderType.AntTypeE antsnum,Communication comm) throws ReaderException
	{
		ReaderType.ReaderTypeE readertype = ReaderType.ReaderTypeE.M5E_NA7_ONEANTS;
		String uriString = comm.Comm_GetAddr();
		HardWareDetector.HardwareDetails unitype = new HardWareDetector.HardwareDetails();
		// Init mode skips hardware detection: the board is taken as serial and the module comes
		// from the comm parameters. Update mode uses GetHwVer2, and any other mode uses GetHwVer
		// and writes the detected module back into comm.
		if((int)comm.Comm_GetParam(ParamNames.Communication_mode) == CommunicationType.EMode.Init.value())
		{
			unitype.board = HardWareDetector.MaindBoard_Type.MAINBOARD_SERIAL;
			unitype.logictype = readertype;
			unitype.module = (HardWareDetector.Module_Type)comm.Comm_GetParam(ParamNames.Communication_module);
		}
		else if((int)comm.Comm_GetParam(ParamNames.Communication_mode) == CommunicationType.EMode.Update.value())
		{
			unitype = HardWareDetector.GetHwVer2(comm);
			unitype.logictype = readertype;
		}
		else
		{
			unitype = HardWareDetector.GetHwVer(comm);
			comm.Comm_SetParam(ParamNames.Communication_module,unitype.module);
		}

		// GPIO antenna control defaults to off and 0 unless comm carries those parameters.
		unitype.isGpioCants = false;
		unitype.GpioCants = 0;
		if(comm.Comm_GetParam(ParamNames.Communication_isGpioCtrant) != null)
			unitype.isGpioCants = (boolean)comm.Comm_GetParam(ParamNames.Communication_isGpioCtrant);

		if(comm.Comm_GetParam(ParamNames.Communication_Gpioctrants) != null)
			unitype.GpioCants = (int)comm.Comm_GetParam(ParamNames.Communication_Gpioctrants);

		// Hardware details are stored on comm before the reader type is chosen, so they are set
		// even when an unsupported combination throws below.
		comm.Comm_SetParam(ParamNames.Communication_Hardware,unitype);

		if(unitype.board == HardWareDetector.MaindBoard_Type.MAINBOARD_ARM7
			|| unitype.board == HardWareDetector.MaindBoard_Type.MAINBOARD_WIFI)
		{
			if(unitype.module == HardWareDetector.Module_Type.MODOULE_M5E)
			{
				// antsnum.ordinal()+1 is taken as the antenna count, so the AntTypeE constants
				// must stay in the order 1, 2, 3, 4 antennas; reordering them changes which reader
				// type is chosen.
				if(antsnum.ordinal()+1 == 2 || antsnum.ordinal()+1 == 1)
					readertype = ReaderType.ReaderTypeE.M5E_A7_TWOANTS;
				else if(antsnum.ordinal()+1 == 4)
					readertype = ReaderType.ReaderTypeE.M5E_A7_FOURANTS;
				else
					throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,"Error params");
			}
			else if(unitype.module == HardWareDetector.Module_Type.MODOULE_M6E)
			{
				// Only 1 or 4 antennas are accepted, and a one-antenna request on an M6E still
				// selects the four-antenna type.
				if(antsnum.ordinal()+1 == 4 || antsnum.ordinal()+1 == 1)
					readertype = ReaderType.ReaderTypeE.M6E_A7_FOURANTS;
				else
					throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,"Error params");
			}
			else
				throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,"Error params");

		}
        else if(unitype.board == HardWareDetector.MaindBoard_Type.MAINBOARD_SERIAL)
		{
			if(unitype.module == HardWareDetector.Module_Type.MODOULE_M5E)
			{
				// On a serial board an M5E accepts 1 to 4 antennas; 1 and 2 share the two-antenna
				// type.
				if(antsnum.ordinal()+1 == 2 || antsnum.ordinal()+1 == 1)
					readertype = ReaderType.ReaderTypeE.M5E_NA7_TWOANTS;
				else if(antsnum.ordinal()+1 == 4)
					readertype = ReaderType.ReaderTypeE.M5E_NA7_FOURANTS;
				else if(antsnum.ordinal()+1 == 3)
					readertype = ReaderType.ReaderTypeE.M5E_NA7_THREEANTS;

				else
					throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,"Error params");
			}
			else if(unitype.module == HardWareDetector.Module_Type.MODOULE_M5E_C)
			{
				if(antsnum.ordinal()+1 == 1)
					readertype = ReaderType.ReaderTypeE.M5E_NA7_ONEANTS;
				else
					throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,"Error params");
			}
			else if(unitype.module == HardWareDetector.Module_Type.MODOULE_M6E)
			{
				if(antsnum.ordinal()+1 == 4 || antsnum.ordinal()+1 == 1)
					readertype = ReaderType.ReaderTypeE.M6E_A7_FOURANTS;
				else
					throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,"Error params");
			}
			else if(unitype.module ==  HardWareDetector.Module_Type.MODOULE_R902_M1S)
			{
				if(antsnum.ordinal()+1 == 1)
					readertype = ReaderType.ReaderTypeE.MT100_ONEANTS;
				else
					throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,"Error params");
			}
			else if(unitype.module ==  HardWareDetector.Module_Type.MODOULE_R902_M2S) {
				// Only a one-antenna request is accepted, and it selects MT200_TWOANTS.
				if (antsnum.ordinal() + 1 == 1) {
					readertype = ReaderType.ReaderTypeE.MT200_TWOANTS;
                }
				else
					throw new OpFailedException(ReaderException.ERROR.UNDEFINE_EORROR,"NO the module");

            }
			else if(unitype.module ==  HardWareDetector.Module_Type.MODOULE_SLR1100
				|| unitype.module ==  HardWareDetector.Module_Type.MODOULE_SLR1200
				|| unitype.module ==  HardWareDetector.Module_Type.MODOULE_SLR3000
				|| unitype.module ==  HardWareDetector.Module_Type.MODOULE_SLR5100
				|| unitype.module ==  HardWareDetector.Module_Type.MODOULE_SLR5200
				|| unitype.module ==  HardWareDetector.Module_Type.MODOULE_SLR5300
				|| unitype.module ==  HardWareDetector.Module_Type.MODOULE_SLR3200
				|| unitype.module ==  HardWareDetector.Module_Type.MODOULE_SLR3100
                || unitype.module ==  HardWareDetector.Module_Type.MODOULE_SIM7100
				|| unitype.module ==  HardWareDetector.Module_Type.MODOULE_SIM3100
				|| unitype.module == HardWareDetector.Module_Type.MODOULE_SIM3500
                        || unitype.module == HardWareDetector.Module_Type.MODOULE_SIM3600
				|| unitype.module == HardWareDetector.Module_Type.MODOULE_SIM5100
				|| unitype.module == HardWareDetector.Module_Type.MODOULE_SIM5500
                || unitype.module == HardWareDetector.Module_Type.MODOULE_SIM5600
				|| unitype.module == HardWareDetector.Module_Type.MODOULE_SIM7600
                || unitype.module == HardWareDetector.Module_Type.MODOULE_SIM7500)
			{
				// These modules reuse the M5E_NA7 types; a request for 3 antennas is rejected.
				if(antsnum.ordinal()+1 == 1)
					readertype = ReaderType.ReaderTypeE.M5E_NA7_ONEANTS;
				else if(antsnum.ordinal()+1 == 2)
					readertype = ReaderType.ReaderTypeE.M5E_NA7_TWOANTS;
				else if(antsnum.ordinal()+1 == 4)
					readertype = ReaderType.ReaderTypeE.M5E_NA7_FOURANTS;
				else
					throw new OpFailedException(ReaderException.ERROR.UNDEFINE_EORROR,"NO the moduel");
			}
			else
				throw new OpFailedException(ReaderException.ERROR.UNDEFINE_EORROR,"NO the module");
		}
		else
		{
			throw new OpFailedException(ReaderException.ERROR.UNDEFINE_EORROR,"NO the module");
		}

		Reader Rd =Create(uriString,readertype,comm);
		// pcomm is static, so ReOpenReader and FirmwareLoad on any instance use the comm passed to
		// the most recent Create.
		pcomm = comm;
		unitype.logictype = readertype;
		Rd.hwdtls_ = unitype;
		// The requested count is kept as given. For example, 1 antenna on an M6E gives SpecAntsCnt
		// 1 with the four-antenna type.
		Rd.SpecAntsCnt = antsnum.ordinal()+1;
		return Rd;
	}
	/**
	 * Creates a reader implementation object
	 * @param uriString is the Communication URI address, don't ignore the case
	 * @param type is the hardware types of principal module
	 * @param comm is Communication interface object
	 * @return return a Reader implementation object if execution succeeds,
	 *         otherwise a ReaderException will be throwed.
	 * @exception ReaderException Communication and other exceptions
	 */
	public static Reader Create(String uriString,ReaderType.ReaderTypeE type,Communication comm) throws ReaderException
	{
		Reader Rd;
		// Only MT100_ONEANTS gets an R902Reader; every other type, including MT200_TWOANTS, gets a
		// ZenmeLioReader.
		if (type == ReaderType.ReaderTypeE.MT100_ONEANTS)
			Rd = new R902Reader();
		else
			Rd = new ZenmeLioReader();
		try
		{
			Rd.InitMrdr(type,comm);
			// path_init and type_init are static and are written only after InitMrdr succeeds;
			// ReOpenReader reinitialises from them.
			path_init = uriString;
			type_init = type;
			// DL and SL are static and forward to the static listener lists, so a listener
			// registered on any Reader receives events from every reader created here.
			Rd.Eobject().addDataEventListener(DL);
			Rd.Eobject().addStatusEventListener(SL);
			return Rd;
		}
		catch (CommunicationException cex)
		{
			// Communication failures propagate without DisConnect; other ReaderExceptions
			// disconnect the half-initialised reader first.
			throw cex;
		}
		catch(ReaderException rex)
		{
			Rd.DisConnect();
			throw rex;
		}
	}

//endregion


//region   ################## GPIO Operation

	public GPioPin[] GPIGet() throws ReaderException {
	try
	{
		return GPIGet__();
	}
	catch (ReaderException ex)
	{
		throw ex;
	}
}
	protected abstract GPioPin[] GPIGet__() throws ReaderException ;

	/**
	 *  Sets GPIO output for modules with GPIO capability.
	 * @param state is GPioPin array,include ID and State
	 * @exception ReaderException immutable GPO
	 */
	public void GPOSet(GPioPin []state) throws ReaderException {
		try
		{
			GPOSet__(state);
		}
		catch (ReaderException ex)
		{
			throw ex;
		}
	}
	protected abstract void GPOSet__(GPioPin []state) throws ReaderException;

//endregion

//region   ################### Tag Access Operation

	/**
	 * Initializes a tag with a new EPC.
	 * @param target  Addressing for a tag command
	 * @param epc     The tag EPC you want to use
	 * @exception ReaderException Access exception
	 */
	public void InitTag(TagFilter target,TagData epc) throws ReaderException
	{
		try
		{
			InitTag__(target,epc);
		}
		catch (ReaderException ex)
		{
			throw ex;
		}
	}
	protected abstract void InitTag__(TagFilter target, TagData epc) throws ReaderException;

	/***
	 * Writes byte data to tag memory
	 * @param target  Addressing for a tag command
	 * @param bank    Tag memory bank to write to
	 * @param wordaddress  Start address for write operation. First word of user memory is 0x0000.
	 * @param data    The data to write
	 * @param <E>     memory bank enum type
	 * @exception ReaderException Access exception
	 */
	public <E extends  Enum<E>> void WriteTagMemBytes(TagFilter target ,E bank , int wordaddress
			,byte[] data) throws ReaderException
	{
		try
		{
			WriteTagMemBytes__(target,bank,wordaddress,data);
		}
		catch (ReaderException ex)
		{
			throw ex;
		}
	}
	protected abstract  <E extends  Enum<E>>  void WriteTagMemBytes__(TagFilter target ,E bank , int wordaddress
			,byte[] data) throws ReaderException;

	/**
	 * Writes word data to tag memory
	 * @param target  Addressing for a tag command
	 * @param bank  Tag memory bank to write to
	 * @param wordaddress Start address for write operation. First word of user memory is 0x0000.
	 * @param data  The data to write
	 * @exception ReaderException Access exception
	 */
	public void WriteTagMemWords(TagFilter target ,Gen2.MemBankE bank , int wordaddress
			,short[] data)  throws ReaderException
	{
		try
		{
			WriteTagMemWords__(target,bank,wordaddress,data);

		}
		catch (ReaderException ex)
		{
			throw ex;
		}

	}
	protected abstract void WriteTagMemWords__(TagFilter target ,Gen2.MemBankE bank , int wordaddress
			,short[] data)  throws ReaderException;

	/**
	 * Read data from tag memory (byte data)
	 * @param target  Addressing for a tag command
	 * @param bank   Tag memory bank to read from
	 * @param byteAddress Start address for read operation. First word of user memory is 0x0000.
	 * @param byteCount   Length of data to read
	 * @param <E>     memory bank enum type
	 * @exception ReaderException Access exception
	 * @return byte[] data
	 */
	public <E extends Enum<E>>  byte[] ReadTagMemBytes(TagFilter target, E bank, int byteAddress, int byteCount) throws ReaderException {
		try
		{
			return ReadTagMemBytes__(target,bank,byteAddress,byteCount);
		}
		catch (ReaderException ex)
		{
			throw ex;
		}
	}
	protected abstract <T extends Enum<T>> byte[] ReadTagMemBytes__(TagFilter target, T bank, int byteAddress, int byteCount) throws ReaderException;

	/**
	 * Read data from tag memory (word data)
	 * @param target  Addressing for a tag command
	 * @param bank   Tag memory bank to read from
	 * @param wordAddress Start address for read operation. First word of user memory is 0x0000.
	 * @param wordCount   Length of data to read
	 * @exception ReaderException Access exception
	 * @return short[] data
	 */
	public short[] ReadTagMemWords(TagFilter target, Gen2.MemBankE bank, int wordAddress, int wordCount) throws ReaderException {
		try
		{
			return ReadTagMemWords__(target,bank,wordAddress,wordCount);
		}
		catch (ReaderException ex)
		{
			throw ex;
		}
	}
	protected abstract short[] ReadTagMemWords__(TagFilter target, Gen2.MemBankE bank, int wordAddress, int wordCount) throws ReaderException;

	/**
	 * lock/unlock the tag memory.
	 * Notice that, please make sure you will use it right
	 * @param target  Addressing for a tag command
	 * @param action  can be one of ::TagLockAction
	 * @exception ReaderException Access exception
	 */
	public void LockTag(TagFilter target,TagLockAction action) throws ReaderException
	{
		try
		{
			LockTag__(target,action);
		}
		catch (ReaderException ex)
		{
			throw ex;
		}
	}
	protected abstract void LockTag__(TagFilter target,TagLockAction action) throws ReaderException;

	/**
	 * This method is left for user custom implement  addressing
	 * @param target  Addressing for a tag command
	 * @param type  Custom Cmd ID
	 * @param para  user parameter
	 * @return custom command result
	 * @exception ReaderException Access exception
	 */
	public Custom.CustomResult CustomCmd(TagFilter target, Custom.CustomCmdType type, Custom.CustomPara para) throws ReaderException
	{
		try
		{
			return CustomCmd__(target,type,para);
		}
		catch (ReaderException ex)
		{
			throw ex;
		}
	}
	protected abstract Custom.CustomResult CustomCmd__(TagFilter target, Custom.CustomCmdType type, Custom.CustomPara para) throws ReaderException;


	/**
	 * Kill the tag ,addressing tag through target
	 * @param target  Addressing for a tag command,include the tag epc information
	 * @param password   Kill password of the tag
	 * @exception ReaderException Access exception
	 */
	public void KillTag(TagFilter target, int password) throws ReaderException
	{
		try
		{
			KillTag__(target,password);
		}
		catch (ReaderException ex)
		{
			throw ex;
		}
	}
	protected abstract void KillTag__(TagFilter target, int password) throws ReaderException;

//endregion


//region   ##################### Device Operation
	private static Communication pcomm;
	/**
	 * A business method,send read commands to module and receive return data.
	 * @param milliseconds Read timeout,ms unit
	 * @return  TagReadData[] read items
	 * @exception ReaderException Access exception
	 */
	public TagReadData[] Read(int milliseconds) throws ReaderException {
		// The timeout is widened to long for read__; negative values pass through unchanged.
		try
		{

			return read__(milliseconds);
	    }
		catch (ReaderException ex)
		{
			throw ex;
		}
	}

	protected abstract TagReadData[] read__(long milliseconds)  throws ReaderException;

	/**
	 * Release all resources.
	 */
	public abstract void DisConnect();
	static ReaderType.ReaderTypeE type_init;

	public void BootApp() throws ReaderException
	{
		try
		{
			BootApp_();
		}
		catch (ReaderException ex)
		{
			throw ex;

		}
	}

	protected abstract void BootApp_() throws ReaderException;

    public boolean StartTagEvent() throws ReaderException
    {
        boolean ctarget = false;
			try
			{
                ctarget = StartTagEvent__();
			}
			catch (ReaderException ex)
			{
                throw ex;

			}
			return ctarget;
    }

    protected abstract boolean StartTagEvent__() throws ReaderException ;

    public boolean EndTagEvent() throws ReaderException
    {
        boolean ctarget = false;
        try
        {
            ctarget = EndTagEvent__();
        }
        catch (ReaderException ex)
        {
            throw ex;

        }
        return ctarget;
    }

    protected abstract boolean EndTagEvent__() throws ReaderException ;

	static String path_init = null;



	/**
	 * Order matters: reset the module, drop the connection, wait 4 s, then reinitialise with the
	 * static type_init and pcomm recorded by the last Create.
	 */
	private void ReOpenReader() throws ReaderException,Exception
	{
		ResetModule_arm7b();
		DisConnect();
		Thread.sleep(4000L);
		InitMrdr(type_init,pcomm);

		// The values held by writable settings are replayed over a snapshot of params rather than
		// over the live map.
		Map <String,Setting> tmpdic = new HashMap<String,Setting>();
		for(Map.Entry<String,Setting> entry:params.entrySet())
			tmpdic.put(entry.getKey(),entry.getValue());
		for(Map.Entry<String,Setting> entry:tmpdic.entrySet())
			if (entry.getValue().writable && entry.getValue().value != null)
				paramSet(entry.getKey(),entry.getValue().value);
	}


	class ErrCntJudge
	{
		public ErrCntJudge(int maxerrcnt,int dursec)
		{
			dts = new Calendar[maxerrcnt];
			index = 0;
			maxdursec = dursec;
		}
		Calendar[] dts;
		int index;
		int maxdursec;

		/**
		 * Records the time of one error; the count is reset only by IsTrigger or ChangeParam.
		 */
		public void AddErr()
		{
			dts[index++] = Calendar.getInstance();
		}
		/**
		 * Discards all recorded error times, so counting starts again from zero.
		 */
		public void ChangeParam(int maxerrcnt,int dursec)
		{
			dts = new Calendar[maxerrcnt];
			maxdursec = dursec;
			index = 0;
		}
		/**
		 * Returns true only when index has reached dts.length - 1 recorded errors and the current
		 * time is still before the first recorded time plus maxdursec. With (3,60), after two
		 * AddErr calls a check within 60 s of the first error returns true. Otherwise index is
		 * reset to 0 and counting starts over.
		 */
		public boolean IsTrigger()
		{
			Calendar dt = Calendar.getInstance();
			if (index == dts.length - 1)
			{
				Calendar dt0 = (Calendar)dts[0].clone();
				dt0.add(Calendar.SECOND,maxdursec);
				if (dt.before(dt0))
					return true;
				else
				{
					index = 0;
					return false;
				}
			}
			else return false;
		}
	}

	/**
	 * Windows as (count, seconds): high loss return errors (3, 60), module restarts (2, 3600) and
	 * port errors (10, 60).
	 */
	ErrCntJudge HRLErrJudge = new ErrCntJudge(3,60);
	ErrCntJudge RSTErrJudge = new ErrCntJudge(2,3600);
	ErrCntJudge IOErrJudge = new ErrCntJudge(10,60);

	/**
	 * Every branch ends by throwing. A tolerated error is replaced by an OpFailedException, and
	 * once its judge triggers, the original exception or a SeriousException is thrown instead.
	 */
	private void CheckExcepion(ReaderException exp) throws ReaderException
	{


		if ("need_reset".equals(exp.GetInfo()))
		{
			if (RSTErrJudge.IsTrigger())
				throw new SeriousException(ReaderException.ERROR.SERIOUS_EORROR, "Too_Many_Restart");
			try
			{
				ReOpenReader();
			}
			catch(Exception ex)
			{
				throw new ReaderException(ReaderException.ERROR.UNDEFINE_EORROR, ex.getMessage());

			}
			// A restart is counted only after ReOpenReader succeeds; a failed reopen is reported
			// as UNDEFINE_EORROR and is not counted.
			RSTErrJudge.AddErr();
			throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR,"nr");
		}
		else if(exp.GetInternalErrorCode() == 1285)
		{
			// Internal error code 1285 is the case reported as "high loss return".
			if (HRLErrJudge.IsTrigger())
				throw exp;
			HRLErrJudge.AddErr();
			throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR, 1285, "high loss return");
		}
		else if (exp.GetERROR() == ReaderException.ERROR.PORT_OP_EORROR)
		{
			if (IOErrJudge.IsTrigger())
				throw exp;
			IOErrJudge.AddErr();
			throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR,"port op");
		}
		else throw exp;
	}
//endregion Device Operation

//region Events

	/**
	 * Events add listener setting
	 * For waiting for an object of class to listen to the event source instance listeners
	 * @param listener
	 */
	public void addDataListener(DataListener  listener)
	{
		DataListeners.add(listener);
	}
	/**
	 * Events delete listener setting
	 * For waiting for an object of class to listen to the event source instance listeners
	 * @param listener
	 */
	public void removeDataListener(DataListener  listener)
	{
		DataListeners.remove(listener);
	}
	/**
	 * Events add listener setting
	 * For waiting for an object of class to listen to the event source instance listeners
	 * @param listener
	 */
	public void addStatusListener(StatusEventListener  listener)
	{
		StatusListeners.add(listener);
	}
	/**
	 * Events delete listener setting
	 * For waiting for an object of class to listen to the event source instance listeners
	 * @param listener
	 */
	public void removeStatusListener(StatusEventListener  listener)
	{
		StatusListeners.remove(listener);
	}
	protected static List<DataListener> DataListeners =new Vector<DataListener>();
	protected static List<StatusEventListener> StatusListeners = new Vector<StatusEventListener>();
	static DataEventListener DL = new DataEventListener() {
		@Override
		public void fireCusEvent(DataEvent e)
		{
			// The class is compared exactly: only events whose source is a TagReadData[] are
			// forwarded, and any other source is dropped.
			if (e.getSource().getClass() == TagReadData[].class)
				notifyReadListeners((TagReadData[]) e.getSource());
		}
	};
	static StatusEventListener SL = new StatusEventListener()
	{
		@Override
		public void StatusCatch(Object t)
		{
			notifyStatusListeners(t);
		}
	};
	static void notifyReadListeners(TagReadData[]t)
	{
		for (DataListener rl:DataListeners)
			rl.ReadData(t);
	}
	static  void notifyStatusListeners(Object t)
	{
		for (StatusEventListener rl:StatusListeners)
			rl.StatusCatch(t);
	}

	public abstract EventSourceObject Eobject();
//endregion


//region Update
	public void FirmwareLoad(String filename)
			throws Exception {
		// The check uses the static pcomm, so the mode of the latest Create's comm decides. Any
		// mode other than Update is rejected before FirmwareLoad__ runs.
		if ((int)pcomm.Comm_GetParam(ParamNames.Communication_mode) != CommunicationType.EMode.Update.value())
			throw new ReaderException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR,"Communication mode must be Update");
		try
		{
			FirmwareLoad__(filename);
		}
		catch (ReaderException ex)
		{
			throw ex;
		}
	}
	protected abstract void FirmwareLoad__(String filename) throws ReaderException;
//endregion Update


	public boolean ResetSettings(boolean blnResetAll)
	{
		return ResetSettings__(blnResetAll);
	}
	protected abstract boolean ResetSettings__(boolean blnResetAll);

	int SpecAntsCnt;

	/**
	 * Errors are not thrown here: 0 means success, otherwise the exception's internal error code
	 * is returned. AsyncStopReading and ReadTagTemperature follow the same rule.
	 */
	public int AsyncStartReading(int option)
	{
		try
		{
			AsyncStartReading__(option);
			return 0;
		}
		catch (ReaderException ex)
		{
			return ex.GetInternalErrorCode();
		}
	}
	protected abstract void AsyncStartReading__(int option) throws ReaderException;
	public int AsyncStopReading()
	{
		try
		{
			AsyncStopReading__();
			return 0;
		}
		catch (ReaderException ex)
		{
			return ex.GetInternalErrorCode();
		}
	}
	protected abstract void AsyncStopReading__() throws ReaderException;

	/** The lowest and highest power, in dBm, of a port: {read, write}. */
	public static class PowerRange
	{
		public final int min;
		public final int max;

		public PowerRange(int min, int max)
		{
			this.min = min;
			this.max = max;
		}
	}

	public PowerRange[] GetPowerRange() throws ReaderException
	{
		return GetPowerRange__();
	}
	protected abstract PowerRange[] GetPowerRange__() throws ReaderException;

	/** The value of Reader_Radio_PortReadPowerList/PortWritePowerList: {port, dbm * 100} per port. */
	public int[][] uniformPortPower(int dbm)
	{
		int[][] pl = new int[SpecAntsCnt][];
		for (int i = 0; i < pl.length; i++)
			pl[i] = new int[] { i + 1, dbm * 100 };
		return pl;
	}

	public int ReadTagTemperature()
	{
		try
		{
			ReadTagTemperature__();
			return 0;
		}
		catch (ReaderException ex)
		{
			return ex.GetInternalErrorCode();
		}
	}
	protected abstract void ReadTagTemperature__() throws ReaderException;

	/**
	 * Returns 0 on success whatever ReadTagLED__ returns; failures are rethrown.
	 */
	public int ReadTagLED(TagFilter target, short timeout, short metaflag, R2000_calibration.TagLED_DATA tagled) throws ReaderException {
		try
		{
			ReadTagLED__(target,timeout,metaflag,tagled);
			return 0;
		}
		catch (ReaderException ex)
		{
			throw ex;
		}
	}

	protected abstract int ReadTagLED__(TagFilter target, short timeout, short metaflag,R2000_calibration.TagLED_DATA tagled) throws ReaderException;


	protected abstract void InitMrdr(ReaderType.ReaderTypeE type,Communication comm) throws ReaderException;

}
