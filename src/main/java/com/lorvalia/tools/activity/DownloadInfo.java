/*
 * A plain value holder for one download thread's byte range: the thread id, start and end
 * positions, the completed size and the source url. The full constructor sets the fields, getters
 * read them back, and toString formats them for logging.
 */
package com.lorvalia.tools.activity;

public class DownloadInfo
{
	private int threadId;
	private int startPos;
	private int endPos;
	private int completeSize;
	private String url;

	/**
	 * The no-argument constructor leaves all int fields at zero and url null.
	 */
	public DownloadInfo(){ }
    
	public DownloadInfo(int threadId, int startPos, int endPos, int completeSize,
			String url)
	{
		super();
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.completeSize = completeSize;
		this.url = url;
	}

	public int getThreadId()
	{
		return threadId;
	}

	public int getStartPos()
	{
		return startPos;
	}

	public int getEndPos()
	{
		return endPos;
	}

	public int getCompleteSize()
	{
		return completeSize;
	}

	public String getUrl()
	{
		return url;
	}

	@Override
	public String toString()
	{
		return "DownLoadInfo [threadId=" + threadId + ", startPos=" + startPos
				+ ", endPos=" + endPos + ", completeSize=" + completeSize + ", url="
				+ url + "]";
	}
}
