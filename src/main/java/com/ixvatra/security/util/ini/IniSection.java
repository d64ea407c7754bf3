/*
 * Holds one section's name and raw text and edits that text in place. Properties are parsed lazily
 * into proList by initProList, and each one remembers its line index in lines. Every add, change
 * or removal rebuilds sectionContent as text, re-splits it and re-parses it, so positions match
 * the new lines. An IniReader over the same text answers the key-value list and comment queries.
 */
package com.ixvatra.security.util.ini;

import java.util.ArrayList;
import java.util.List;

class IniSection {
	/**所属section的名字*/
	private String sectionName;
	/**所属section的内容*/
	private String sectionContent;
	/**section下的所有配置项*/
	private List<IniProperty> proList;	
	/**section下的所有内容行*/
	private String[] lines; 
	
    /** section 类构造函数*/
	public IniSection(String name, String content) {
		sectionName = name;
		sectionContent = content;
		ReadContent = new IniReader(sectionContent);

	}
	
    /** 获得section 的名字*/
	public String getSectionName() {
		return sectionName;
	}

    /** 获得sctiion 的内容*/
	public String getSectionContent() {
		return sectionContent;
	}
	
    /** 
     * 
     * 依据key获得value
     * return :String 返回对应字符串
     * */
	public String getValueByKey(String key, String defaultValue) {
		if (proList == null) {
			initProList();
		}
		IniProperty pro = getPropertyByKey(key);
		if (pro != null) {
			return pro.getValue();
		} else {
			return defaultValue;
		}
	}

    /** 
    * 
    * 依据key获得property对象
    * return : 具体的property对象
    * */	
	protected IniProperty getPropertyByKey(String key) {
		if (proList == null) {
			initProList();
		}
		for (int i = 0; i < proList.size(); i++) {
			IniProperty p = proList.get(i);
			// Keys match ignoring case, and the first matching line wins.
			if (key.equalsIgnoreCase(p.getKey())) {
				return p;
			}
		}
		return null;
	}

    /** 
     *  
    * 
    * 初始化具体的property项
    * */		
	private void initProList() {
		lines = sectionContent.split("\r\n");
		ReadContent = new IniReader(sectionContent);
		if (proList == null) {
			proList = new ArrayList<IniProperty>();
		}
		proList.clear();
		for (int i = 0; i < lines.length; i++) {
			processLine(lines[i],i);
		}
	}

    /** 
    * 
    * 设置property项，不存在则增加，存在则更新
    * param:String key
    * param:String value
    * param:String comments
    * */	
	public void setProperty(String key, String value,String comments) {
		// Calling getPropertyByKey first also runs initProList when needed, which fills lines for
		// addProperty.
		IniProperty property = getPropertyByKey(key);
		if (property == null) {
			// A null value for a missing key is a delete with nothing to delete.
			if (value == null) {
				return;
			}
			addProperty(key, value,comments);
		} else {
			updateProperty(property, key, value,comments);
		}
	}

	
    /** 
    * 
    * 增加property项
    * param:String key
    * param:String value
    * param:String 注释
    * */	
	private void addProperty(String key, String value,String comments) {
		int index = -1;
		StringBuffer buffer = new StringBuffer();
		// Finds the last line that does not start with "#", blank lines included, and inserts the
		// new key after it. Example: the lines "a = 1" and "# tail" give index 0, so the text
		// becomes "a = 1", "key = value", "# tail".
		for (int i = lines.length - 1; i >= 0; i--) {
			String line = lines[i].trim();
			if (line.startsWith(SYMBOL_COMMENT)) {
				continue;
			} else {
				index = i;
				break;
			}
		}
		if (index != -1) {
			for (int i = 0; i < lines.length; i++) {
				buffer.append(lines[i] + "\r\n");
				if (i == index) {
					if (comments != null) {
						buffer.append(SYMBOL_COMMENT+comments+ "\r\n");
					}
					buffer.append(key + " " + SYMBOL_EQUAL + " " + value
							+ "\r\n");
				}

			}
		} else {
			//section 下没有配置项行（只有注释或空行）：新项加在最前面，原内容保留
			if (comments != null) {
				buffer.append(SYMBOL_COMMENT+comments+ "\r\n");
			}
			buffer.append(key + " " + SYMBOL_EQUAL + " " + value + "\r\n");
			buffer.append(sectionContent);
		}
		sectionContent = buffer.toString();
		lines = sectionContent.split("\r\n");
		initProList();
	}
	
    /** 
    * 
    * 更新property项属性
    * param:IniProperty property对象
    * param:String key
    * param:String value
    * param:String commnets
    * */		
	private void updateProperty(IniProperty property, String key, String value,String commnets) {
		int index = property.getPosition();

		if(commnets != null || value==null){
			//如果commnets不为null说明更新项带有新的注释
			//如果value为null则删除该项
			//remove all comment line
			removeComments(index);
		}

		// The rebuild drops blank lines, including comment lines just cleared, and lines is then
		// re-split so positions match the new text.
		sectionContent = updateProperty(index, key, value,commnets);
		lines = sectionContent.split("\r\n");
		initProList();
	}

	
    /** 
    * 
    * 删除index之前紧邻的注释行
    * param:int index
    * */	
	private void removeComments(int index) {
		// Stops at the first line not starting with "#", a blank one included, so only the comment
		// block touching the key is cleared.
		for (int i = index - 1; i >= 0; i--) {
			String line = lines[i].trim();
			if (line.startsWith(SYMBOL_COMMENT)) {
				lines[i] = "";
			} else {
				break;
			}
		}
	}
	
	
    /** 
    * 
    * 更新项属性
    * param:int index
    * param:String key
    * param:String value
    * param:String commnets
    * return : String 返回更新后的section内容
    * */		
	private String updateProperty(int index, String key, String value,String commnets) {
		StringBuffer buffer = new StringBuffer();

		// The key is written as passed, in "key = value" form, so the stored case and spacing
		// follow the caller. A null value writes nothing, which removes the line.
		for (int i = 0; i < lines.length; i++) {
			if (i == index) {
				// update current line
				if (value != null) {
					if (commnets != null) {

						buffer.append(SYMBOL_COMMENT+commnets + "\r\n");
					}
					
					buffer.append(key + " " + SYMBOL_EQUAL + " " + value
							+ "\r\n");
				}
			} else {
				String theLine = lines[i].trim();
				if (theLine.length() != 0) {
					buffer.append(lines[i] + "\r\n");
				}
			}
		}
		return buffer.toString();
	}
	
	/** 
    * 
    * 解析项
    * param:String lineStr
    * */	
	private void processLine(String lineStr,int pos) {
		// remove Space character
		lineStr = lineStr.trim();
		if (lineStr.length() == 0) {
			return;
		}

		if (lineStr.indexOf(SYMBOL_COMMENT) == 0) {
			return;
		}
		// Splits at the first "=" only. Example: "a = b=c" gives key "a" and value "b=c"; a line
		// without "=" is ignored.
		String[] resultArr = lineStr.split(SYMBOL_EQUAL, 2);
		if (resultArr.length > 1) {
			String keyString = resultArr[0].trim();
			String valueString = resultArr[1].trim();
			// pos is the index in lines, used later to find this line for update or removal.
			IniProperty pro = new IniProperty(keyString, valueString, pos);
			proList.add(pro);
		}
	}

	@Override
	public String toString() {
		// Gives "[name]", a CRLF, then the raw content, which is the form saveFile writes.
		return SYMBOL_SQUARE_BRACE_L +sectionName + SYMBOL_SQUARE_BRACE_R
				+ "\r\n" + sectionContent;
	}
	
	protected IniReader ReadContent;
	
	/**
	 * Answers from the IniReader built over the text at construction or at the last initProList.
	 */
	public ArrayList<String> keyvalueList() {
		return ReadContent.getkeyvalueList();
	}
	public String comment(String keyvalue){
		return ReadContent.getCommment(keyvalue);
	}

	/**
	 * 各种符号
	 * */
    private final String SYMBOL_COMMENT = "#";
    private final String SYMBOL_EQUAL = "=";
    private final String SYMBOL_SPACE = " ";
    private final String SYMBOL_SQUARE_BRACE_L = "[";
    private final String SYMBOL_SQUARE_BRACE_R = "]";

}
