/*
 * Record for one row of the shared list; the constructor sets every number to 0 and every string
 * to empty, so no field starts out null.
 */
package com.velsalio.ecardkeyc.data;

public class CardObj {
	public int ID;
	public String Code;
	public int DoorID;
	public String DoorName;
	public int Type;
	public String HouseNo;
	public String Name;
	public String Phone;

	public CardObj() {
		ID = 0;
		Code = "";
		DoorID = 0;
		DoorName = "";
		Type = 0;
		HouseNo = "";
		Name = "";
		Phone = "";
	}
}
