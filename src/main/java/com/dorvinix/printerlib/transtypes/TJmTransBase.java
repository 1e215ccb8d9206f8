package com.dorvinix.printerlib.transtypes;

/**
 * Common transport contract. Failure is reported by false or 0 plus a code set in TErrCode. Each
 * subclass uses its own code range.
 */
public abstract class TJmTransBase
{
	public int PrinterVersion=0;
	

	/**
	 * 打开 连接
	 * @return 连接状态
	 */
	abstract public boolean OpenTrans();
	/**
	 * 关闭 连接
	 * @return 连接状态
	 */
	abstract public boolean CloseTrans();

	/**
	 * 是否连接
	 * @return 连接状态
	 */
	abstract public boolean IsConnected();

	/**
	 * 发送数据
	 * @param SData 发送的消息指令
	 */
	abstract public int SendData(byte[] SData);

	/**
	 * 接收数据
	 * @param SData 接受的消息指令
	 */
	abstract public int RecvData(byte[] SData);

	/**
	 * 接收数据
	 * @param SData 接受的消息指令
	 * @param Length 接受的消息指令长度
	 */
	abstract public int RecvDataII(byte[] SData, int Length);

	/**
	 * 超时时间
	 * @param ReadTimeOut 读取超时时间
	 */
	abstract public void SetReadTimeOut(int ReadTimeOut);
	/**
	 * 读取超时时间
	 * @return 超时时间
	 */
	abstract public int GetReadTimeOut();
}
