/*
 * Holds per-session values in fields grouped by prefix (qtts, qisr, qhcr), reached only through
 * plain getters and setters with no checks. Several ints, such as the lengths and error codes,
 * have a getter but no setter here, so this class never assigns them and a fresh instance reads 0.
 */
package com.iflytek.msc;

public class MSCSessionInfo {
	private char[]	qttsParamValue;
	private int	qttsValueLen;
	
	private char[]	qisrParamValue;
	private int	qisrValueLen;
	
	private int     qhcrErrCode;
	private int     qhcrRsltStatus;
	
	private int     qttsErrCode;
	private int     qttsAudioLen;
	private int     qttsSynthStatus;
	private byte[]  qttsAudioData;
	
	private int     qisrRecogStatus;
	private int     qisrEpStatus;
	private int     qisrErrCode;
	private int     qisrRsltStatus;
	
	/**
	 * Stores the caller's array itself, not a copy, so later edits to that array show through the
	 * getter; the other array setters work the same way.
	 */
	public void		setQttsParamValue(char[] aParamValue)
	{
		qttsParamValue = aParamValue;
	}
	
	public char[]	getQttsParamValue()
	{
		return qttsParamValue;
	}
	
	/**
	 * Kept apart from qttsParamValue; nothing here ties it to that array's length.
	 */
	public int		getQttsValueLen()
	{
		return qttsValueLen;
	}
	
	
	public void		setQisrParamValue(char[] aParamValue)
	{
		qisrParamValue = aParamValue;
	}
	
	public char[]	getQisrParamValue()
	{
		return qisrParamValue;
	}
	
	public int		getQisrValueLen()
	{
		return qisrValueLen;
	}
	
	public int     getQhcrErrCode()
	{
		return qhcrErrCode;
	}
	
	public int     getQhcrRsltStatus()
	{
		return qhcrRsltStatus;
	}
	
	public int     getQttsErrCode()
	{
		return qttsErrCode;
	}
	
	public int     getQttsAudioLen()
	{
		return qttsAudioLen;
	}
	
	/**
	 * Not checked against qttsAudioData's length.
	 */
	public void		setQttsAudioLen( int aQttsAudioLen )
	{
		qttsAudioLen = aQttsAudioLen;
	}
	
	public int     getQttsSynthStatus()
	{
		return qttsSynthStatus;
	}
	
	public void		setQttsSynthStatus( int aQttsSynthStatus )
	{
		qttsSynthStatus = aQttsSynthStatus;
	}
	
	public byte[]     getQttsAudioData()
	{
		return qttsAudioData;
	}
	
	public void		  setQttsAudioData( byte[] aQttsAudioData )
	{
		qttsAudioData = aQttsAudioData;
	}
	
	public int     getQisrEpStatus()
	{
		return qisrEpStatus;
	}
	
	public void		setQisrEpStatus( int aQisrEpStatus )
	{
		qisrEpStatus = aQisrEpStatus;
	}
	
	public int		getQisrRecogStatus()
	{
		return qisrRecogStatus;
	}
	
	public void		setQisrRecogStatus( int aQisrRecogStatus )
	{
		qisrRecogStatus = aQisrRecogStatus;
	}
	
	public int     getQisrErrCode()
	{
		return qisrErrCode;
	}
	
	public int		getQisrRsltStatus()
	{
		return qisrRsltStatus;
	}
}
