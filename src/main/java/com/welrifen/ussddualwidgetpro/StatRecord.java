/*
 * Plain data holder for an indicator's balance statistics over the span from startTime to endTime,
 * covering balance levels, money flows, a limit, a rate and a label. Fields are package-visible
 * and read directly, and nothing is derived here, so values such as balanceDelta must be computed
 * consistently by whoever builds the record.
 */
package com.welrifen.ussddualwidgetpro;

public final class StatRecord {
    /**
     * Indicator id, taken from the constructor's _id.
     */
    int id;

    double balanceDelta/*Разница нач и кон*/;

    double averageBalance/*Средний*/;

    double closingBalance/*Конечный*/;

    double expense/*Расход*/;

    double fee/*Списания комиссии*/;

    double income/*Приход*/;

    double maxBalance/*Максимум*/;

    double minBalance/*Минимум*/;

    double openingBalance/*Начальный*/;

    double totalCharged/*зачислено всего*/;

    double totalReceived/*получено*/;

    double totalSpent/*потрачено*/;

    double limit;

    double rate;

    long startTime;

    long endTime;

    String label;//название

    /**
     * Creates a record for indicator _id with every number set to zero and an empty label.
     */
    public StatRecord(int _id) {//ид индикатора
        this.id = _id;
        this.openingBalance = 0;
        this.closingBalance = 0;
        this.income = 0;
        this.expense = 0;
        this.fee = 0;
        this.minBalance = 0;
        this.maxBalance = 0;
        this.averageBalance = 0;
        this.totalSpent = 0;
        this.totalReceived = 0;
        this.totalCharged = 0;
        this.balanceDelta = 0;
        this.limit = 0;
        this.rate = 0;
        this.startTime = 0;
        this.endTime = 0;
        this.label = "";
    }

    /**
     * Sets every field from its arguments, but the parameter order differs from the field order:
     * pay goes to fee, payVal to totalSpent, chgVal to totalCharged and realChgVal to
     * totalReceived, and closingBalanceVal comes after the two times. Callers must follow this
     * signature, not the field list.
     */
    public StatRecord(int _id//ид индикатора
            , double begBalanceVal//начальный
            , double priceVal//приход
            , double expVal//расход
            , double pay//списания комиссии
            , double minVal//мин
            , double maxVal//макс
            , double avgVal//средний
            , double payVal//потрачено
            , double chgVal//зачислено
            , double realChgVal//получено
            , double balanceDeltaVal//дельта
            , double limitVal//лимит
            , double rateVal//курс
            , long _startTime//время начала
            , long _endTime//время конца
            , double closingBalanceVal//конечный
            , String _label) {//название
        this.id = _id;
        this.openingBalance = begBalanceVal;
        this.income = priceVal;
        this.expense = expVal;
        this.fee = pay;
        this.minBalance = minVal;
        this.maxBalance = maxVal;
        this.averageBalance = avgVal;
        this.totalSpent = payVal;
        this.totalReceived = realChgVal;
        this.totalCharged = chgVal;
        this.balanceDelta = balanceDeltaVal;
        this.limit = limitVal;
        this.rate = rateVal;
        this.startTime = _startTime;
        this.endTime = _endTime;
        this.closingBalance = closingBalanceVal;
        this.label = _label;
    }
}
