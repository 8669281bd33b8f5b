package com.example.rhxtest;

/**
 * Builds the 137-byte frame sent to the display card. Each setter fills one field and passes that
 * field's offset in the frame to setFor.
 */
public class Data {
	private byte[] sum;
	private byte[] count;//计数压缩 3byte  第一个字节 bit0表示是否压缩 为1的时候表示压缩  bit1表示在外部存储器取数据
	private byte[] cardType;// 1 byte 第一个字节 0-3 表示锁屏方式 4-5的时候 直接接受上位机的时间和倒计时 6-7 表示翻卡的方式  2byte 表示卡号
	private byte[] screenAddr;//4 byte 片外flash 分区 地址
	private byte[] width;//2byte 每行点个数
	private byte[] heigth;//2byte 每列的行数
	private byte[] colorType;//1byte 0表示单色，1表示双色
	private byte[] oePolarity;//1byte
	private byte[] dataPolarity;//1byte
	private byte[] scanType;//1byte 0~4 直扫，串扫，ram
	private byte[] rowOrder;//1byte 0~1 行顺序，行解码
	private byte[] showCount;//1byte 节目的数量
	private byte[] show1Addr;//4byte 第一个节目的地址
	private byte[] subArea;//1byte 支持的分区数量
	private byte[] showMark;//1byte 节目水印
	private byte[] subArea1Addr;//4byte 分区1的地址
	private byte[] edge;//9byte 边框的信息
	private byte[] infoType;//1byte 信息的类型 只支持一条信息
	private byte[] subAreaWH;//4byte 
	private byte[] subAreaXY;//4byte 
	private byte[] infoSum;//1byte 
	private byte[] info1Addr;//4byte
	private byte[] runType;//5byte  2字节 字体 size 颜色边框 速度 停留时间
	private byte[] infoWH;//4byte
	private byte[] dataAddr;//4byte
	private byte[] end;//1byte 结束标识
	private int check;
	public Data(byte [] myData)
	{
		setSum();
		setFor(myData, 65);
	}
	/**
	 * Allocates the frame. The constructor calls it before copying the payload, so calling it
	 * again empties the frame.
	 */
	public void setSum() {
		this.sum = new byte[137];
	
	}
	public void setCount() {
		this.count = new byte[3];/*是否压缩，外部存储器取数，类型，显卡，和移动*/
		// count[0] stays 0, so neither the compression bit nor the external-storage bit is set.
		count[2] = (byte)0x86;
		setFor(count, 0);

	}
	public void setCardType() {
		this.cardType = new byte[2];/*锁屏方式，卡号  0x54 0xff小屏*/
		cardType[0] = (byte)0x54;
		cardType[1] = (byte)0xff;		
		setFor(cardType, 3);
	}
	public void setScreenAddr() {
		this.screenAddr = new byte[4];//一条信息的目前的
		screenAddr[3] = (byte)0x11;
		setFor(screenAddr, 5);
	}
	public void setWidth() {
		this.width = new byte[2];
		// Multi-byte values are high byte first: {0x00,0x20} is 32 dots per row.
		width [1] = (byte)0x20;
		setFor(width, 9);
	}
	public void setHeigth() {
		this.heigth = new byte[2];
		// {0x00,0x10} gives 16 rows.
		heigth[1] = (byte)0x10;
		setFor(heigth, 11);
	}
	public void setColorType() {
		this.colorType = new byte[1];
		colorType [0] = (byte)0x00;
		setFor(colorType, 13);
	}
	public void setOePolarity() {
		this.oePolarity = new byte[1];
		oePolarity[0] = (byte)0x00;
		setFor(oePolarity, 14);
	}
	public void setDataPolarity() {
		this.dataPolarity = new byte[1];
		dataPolarity[0] = (byte)0x00;
		setFor(dataPolarity, 15);
	}
	public void setScanType() {
		this.scanType = new byte[1];
		scanType[0] = (byte)0x00;
		setFor(scanType, 16);
	}
	public void setRowOrder() {
		this.rowOrder = new byte[1];
		rowOrder[0] = (byte)0x01;
		setFor(rowOrder, 17);
	}
	public void setShowCount() {
		this.showCount = new byte[1];
		showCount[0] = (byte)0x01;
		setFor(showCount, 18);
	}
	public void setShow1addr() {

		this.show1Addr = new byte[4];// 一个显示区域的
		show1Addr[3] = (byte)0x16;
		setFor(show1Addr, 19);
	}
	public void setSubArea() {
		this.subArea = new byte[1];
		subArea[0] = (byte)0x01;
		setFor(subArea, 23);
	}
	public void setShowMark() {
		this.showMark = new byte[1];
		showMark[0] = (byte)0x00;
		setFor(showMark, 24);
	}
	public void setSubArea1Addr() {
		this.subArea1Addr = new byte[4];
		subArea1Addr[3] = (byte)0x25;
		setFor(subArea1Addr, 25);
	}
	public void setEdge() {
		this.edge = new byte[9];
		setFor(edge, 29);
	}
	public void setInfoType() {
		this.infoType = new byte[1];
		setFor(infoType, 38);
	}
	public void setSubAreaWH() {
		this.subAreaWH = new byte[4];
		// Same 32 by 16 size as the whole screen.
		subAreaWH[1] = (byte)0x20;
		subAreaWH[3] = (byte)0x10;
		setFor(subAreaWH, 39);
	}
	public void setSubAreaXY() {
		this.subAreaXY = new byte[4];
		subAreaXY[1] = (byte)0x20;
		subAreaXY[3] = (byte)0x00;
		setFor(subAreaXY, 43);
	}
	public void setInfoSum() {
		this.infoSum = new byte[1];
		infoSum[0] = (byte)0x01;
		setFor(infoSum, 47);
		
	}
	public void setInfo1Addr() {

		this.info1Addr= new byte[4];
		info1Addr[3] = (byte)0x036;
		setFor(info1Addr, 48);
	}
	public void setRunType() {
		this.runType = new byte[5];
		runType[0] = (byte)0x13;
		runType[1] = (byte)0x03;
		runType[2] = (byte)0x05;
		runType[3] = (byte)0x13;
		runType[4] = (byte)0x13;
		setFor(runType, 52);
	}
	public void setInfoWH() {
		this.infoWH= new byte[4];
		infoWH[1] = (byte)0x20;
		infoWH[3] = (byte)0x10;
		setFor(infoWH, 57);
		
	}
	public void setDataAddr() {
		this.dataAddr= new byte[4];
		dataAddr[3] = (byte)0x43;
		setFor(dataAddr, 61);
	}
	public void setEnd() {
		this.end= new byte[1];
		end[0] = (byte)0x04;
		// The end marker sits at offset 132, just before the four checksum bytes at 133 to 136.
		setFor(end, 132);
	}
	/**
	 * Sums the same 129 bytes into check as getData does, but writes nothing into sum; only check
	 * changes.
	 */
	public void Checked()
	{
		check = 0;
		for(int i = 0 ; i < 129 ; i++)
			check += sum[i];
	}
	private void setFor(byte [] data,int start)
	{
		for(int i = 0 ; i < data.length ;i++)
		{
			sum[start + i] = data[i];
		}
	}
	public byte[] getData()
	{
		
		// Java bytes are signed, so 0x86 adds -122 to check, not 134. check starts again from 0
		// on each call.
		check = 0;
		for(int i = 0 ; i < 129 ; i++)
			check += sum[i];
		// The checksum is stored high byte first: check 0x000001F4 gives {0x00,0x00,0x01,0xF4}.
		byte[] temp ={(byte) (check>> 24),(byte) (check>> 16),(byte) (check>> 8),(byte) (check)};
		setFor(temp, 133);
		return sum;
	}
}
