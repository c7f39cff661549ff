package ru.jalrerex.barsterminal.backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

/**
 * Класс используется для связи UI и бэкенда. Его можно использовать двумя
 * способами: класть данные в него и синхронизировать его с xml, либо
 * использовать как информацию о создаваемых данных, которые можно использовать
 * в xml.
 * 
 */
public class PlotsTempData {
	/**
	 * Хранит в себе данные для работы
	 */
	private ArrayList<PlotData> data = null;
	
	public PlotsTempData() {
		data = new ArrayList<PlotData>();
	}
	
	/**
	 * Добавляет нове данные
	 * 
	 * @param plotData
	 */
	public void addData(PlotData plotData) {
		synchronized (this) {
			data.add(plotData);
		}
	}
	
	/**
	 * Сколько графиков нужно нарисовать
	 * 
	 * @return
	 */
	public int getCount() {
		return data.size();
	}
	
	/**
	 * Создаем объект для хранения данные графика
	 * 
	 * @return
	 */
	public PlotData createPlotData() {
		return new PlotData();
	}

	/**
	 * Простой синхронизатор, когда все данные находятся в outData Использовать
	 * когда нужно просто прочитать данные, и не добавлять новые.
	 * 
	 * @param outData
	 */
	public void sync(ArrayList<PlotData> outData) {
		synchronized (this) {
			for (int i = 0; i < data.size(); i++) {
				PlotData plot = data.get(i);
				PlotData outPlot;
				// Series are matched by position, not by title.
				if (i < outData.size()){
					outPlot = outData.get(i);
				} else {
					// A new series keeps the default title and visibility; only points are copied
					// into it.
					outPlot = new PlotData();
					outData.add(outPlot);
				}
				
				plot.sync(outPlot);
			}
			
			// убираем лишние серии, которых больше нет в data
			while (outData.size() > data.size()){
				outData.remove(outData.size()-1);
			}
		}
	}
	
	/**
	 * Возвращает одну серию данных
	 * @param i
	 * @return
	 */
	public PlotData getData(int i){
		// An index outside 0..size-1 gives null instead of an exception.
		if(i <= data.size() - 1 && i >= 0)
			return data.get(i); 
		else
			return null;
	}

	/**
	 * Класс хранит в себе данные одного набора.
	 * 
	 */
	public class PlotData {
		/**
		 * хранит список точек для построения
		 */
		private ArrayList<Double> values = null;
		private ArrayList<Long> times = null;
		private String title = "unnamed";
		
		/**
		 * Максимум надо основываться на всех видимых, что надо рисовать
		 */
		private double maxValue;
		
		/**
		 * Минимум надо основываться на всех видимых, что надо рисовать
		 */
		private double minValue;
		
		/**
		 * Хранит номер видимого индекса. Я надеюсь он будет использоваться, когда мы решим включить одну серию
		 */
		private int visibleIndex = -1;
		
		/**
		 * максимальное количество буферизованных точек
		 */
		private final int MAX_VALUES = 300;
		
		/**
		 * максимальное количество точек которые будут выведены
		 */
		private final int MAX_DRAWABLE = 70;
		
		/**
		 * Количество удаляемых точек
		 */
		private final int DELETE_COUNT = 50;
		
		/**
		 * Признак видимости (включено ли)
		 */
		private boolean visibility = true;
		
		public PlotData() {
			// 300 is only the initial capacity; the lists can still grow past it.
			values = new ArrayList<Double>(MAX_VALUES);
			times = new ArrayList<Long>(MAX_VALUES);
		}

		public void setVisibleIndex(int visibleIndex) {
			this.visibleIndex = visibleIndex;
		}

		public int getVisibleIndex() {
			return visibleIndex;
		}

		/**
		 * Вернуть значение
		 * 
		 * @param index
		 * @return
		 */
		public double getValue(int index) {
			return values.get(index);
		}

		/**
		 * Вернет количество
		 * 
		 * @return
		 */
		public int getCount() {
			return values.size();
		}

		/**
		 * Устанавливает видимость серии
		 * 
		 * @param value
		 */
		public void setVisibility(boolean value) {
			this.visibility = value;
		}
		
		/**
		 * Возвращает признак видимости серии данных
		 * 
		 * @return
		 */
		public boolean getVisibility() {
			return visibility;
		}

		/**
		 * Максимальное значение
		 * 
		 * @return
		 */
		public double getMax() {
			return maxValue;
		}

		/**
		 * Минимальное значение
		 * 
		 * @return
		 */
		public double getMin() {
			return minValue;
		}

		/**
		 * Добавляет новое значение. Безопасный метод. Добавляемые данные должны идти от новых к старым
		 * 
		 * @param value
		 */
		public void addValue(double value) {
			synchronized (this) {
				long time = new Date().getTime();
				
				times.add(0, time);				
				
				// maxValue and minValue start at 0, so the first point must set both, or an
				// all-negative series would report a max of 0.
				if (values.size() == 0) {
					maxValue = value;
					minValue = value;
				}
				if (maxValue < value)
					maxValue = value;
				if (minValue > value)
					minValue = value;
				values.add(0, value);
			}
		}


		/**
		 * Добавляет новое значение. Небезопасный метод. Добавляемые данные должны идти от новых к старым
		 * 
		 * @param value
		 */
		public void addValueUnSafe(double value, long time) {
			// Not locked on this object; sync calls it while holding only the source series' lock.
			if (values.size() == 0) {
				maxValue = value;
				minValue = value;
			}
			if (maxValue < value)
				maxValue = value;
			if (minValue > value)
				minValue = value;
			values.add(0, value);
			times.add(0, time);
			// Past MAX_VALUES points, the DELETE_COUNT oldest are dropped at once.
			if (values.size() > MAX_VALUES) {
				values.subList(values.size() - DELETE_COUNT, values.size()).clear();
				times.subList(times.size() - DELETE_COUNT, times.size()).clear();
			}
		}

		/**
		 * Устанавливает название серии
		 * @param title
		 */
		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * Возвращает название серии
		 * @return
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * выполнит синхронизацию данных с переднным. передаваемый массив должен
		 * быть очищен!
		 * 
		 * @param outData
		 */
		public void sync(PlotData outData) {
			synchronized (this) {
				// Both iterators advance together, so times and values must stay the same length;
				// the add methods always insert into both lists.
				ListIterator<Long> iterator = times.listIterator(times.size());
				ListIterator<Double> values_I = values.listIterator(values.size());
				while (iterator.hasPrevious()) {
					// Each pair goes to the front of outData, oldest first, so this batch keeps
					// its newest-first order in outData, ahead of the points it already held.
					outData.addValueUnSafe(values_I.previous(), iterator.previous());
				}
				// Clearing after the copy hands each point over once; the next addValue then sees
				// an empty list and restarts min and max.
				values.clear();
				times.clear();
			}
		}
	}
}
