/*
 * Maps each sensor model and signal kind to a sampling frequency and an FFT line count, from which
 * the waveform step and spectrum resolution are derived. It also gives the fixed frequency limits
 * for charts and the unit label for each signal kind.
 */
package com.evnelor.app.blemulti;

import com.evnelor.app.blemulti.data.B1_SampleData.SignalType;

public enum Product {
    SU100A,
	SU100C,
	SU100T;

	
	/**
	 * Computes 1000 / (2.56 × sampling frequency); for SU100A acceleration that is 1000 / 12800 =
	 * 0.078125, and for a combination with no frequency entry it is 1000 / 2.56 = 390.625.
	 */
	public  float getDalta_Boxing(byte funType){
		
		return 1000/(2.56f*getFrequence(funType));
	}
	
	/**
	 * Frequency divided by line count, e.g. SU100A acceleration 5000 / 800 = 6.25, SU100T
	 * acceleration 1000 / 400 = 2.5, envelope 2000 / 800 = 2.5.
	 */
	public  float getDalta_Pinpu(byte funType){
		return this.getFrequence(funType)/getLines(funType);
	}
	
	/**
	 * 传感器原始数据的频率
	 */
	public  float getFrequence(byte funType){
		// The default of 1 applies to SU100C acceleration and to any signal kind not listed, so
		// the divisions above never divide by zero.
		float result = 1.00f;
		
		if(funType == SignalType.ACCELERATION){
			if (this == SU100A) {
				result = 5000.00f;
			}else if (this == SU100T) {
				result = 1000.00f;
			}
		}else if(funType == SignalType.ENVELOPE) {
			result = 2000.00f;
		}else if(funType == SignalType.VELOCITY){
			result = 1000f;
		}else if(funType == SignalType.DISPLACEMENT){
			result = 1000f;
		}
		return result;
	}
	
	/**
	 * FFT的参数
	 */
	public  float getLines(byte funType){
		// Same fallback of 1 as getFrequence for SU100C acceleration and unlisted kinds.
		float  result = 1.00f;
		if(funType == SignalType.ACCELERATION){
			if (this == SU100A) {
				result = 800.00f;
			}else if (this == SU100T) {
				result = 400.00f;
			}
		}else if(funType == SignalType.ENVELOPE){
			result = 800.00f;
		}else if(funType == SignalType.VELOCITY) {
			result = 400f;
		}else if(funType == SignalType.DISPLACEMENT){
			result = 400f;
		}
		
		return result;
	}

	/**
	 * 频谱和波形的上限是传感器数据的频率
	 */
	public  float getUpHz(byte funType){
		return getFrequence(funType);
	}
	/**
	 * 频谱和波形的下限是10
	 */
	public  float getDownHz() {
		return 10.00f;
	}

	/**
	 * Independent of the model; acceleration and envelope share a unit, and an unknown kind yields
	 * an empty label.
	 */
	public static String getUnitName(byte funType){
		String unitName = "";
		if(funType == SignalType.ACCELERATION){
			unitName ="m/s\u00B2";
		}else if(funType == SignalType.VELOCITY){
			unitName ="mm/s";
		}else if(funType == SignalType.DISPLACEMENT){
			unitName ="um";
		}else if(funType == SignalType.ENVELOPE){
			unitName ="m/s\u00B2";
		}else if(funType == SignalType.TEMPERATURE){
			unitName =" \u2103";
		}
		return unitName;
	} 


}
